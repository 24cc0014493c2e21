package com.evvinia.wrench.ui;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Answers the OPTIONS preflight requests: whatever headers and method the browser asks for are
 * allowed.
 */
public class CorsPreflightRoute implements Route {

    @Override
    public Object handle(Request request, Response response) {
        String accessControlRequestHeaders = request.headers("Access-Control-Request-Headers");
        // Echoes the requested list back as it is. When the request has none, this route adds no
        // Allow-Headers header.
        if (accessControlRequestHeaders != null) {
            response.header("Access-Control-Allow-Headers", accessControlRequestHeaders);
        }

        String accessControlRequestMethod = request.headers("Access-Control-Request-Method");
        if (accessControlRequestMethod != null) {
            response.header("Access-Control-Allow-Methods", accessControlRequestMethod);
        }

        // Browsers read only the headers of a preflight, so the body is ignored.
        return "OK";
    }
}
