package com.evvinia.wrench.ui;

import spark.Filter;
import spark.Request;
import spark.Response;

/**
 * Lets pages on any origin call the REST API.
 */
public class CorsHeadersFilter implements Filter {

    /**
     * Adds the same three headers to every response it handles, whatever the request asks.
     */
    @Override
    public void handle(Request request, Response response) {
        response.header("Access-Control-Allow-Origin", "*");
        response.header("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        response.header("Access-Control-Allow-Headers", "Authorization, Content-Type, Accept, Origin, X-Requested-With");
    }
}
