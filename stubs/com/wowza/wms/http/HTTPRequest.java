/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

import java.util.Map;

public class HTTPRequest implements IHTTPRequest {

    private final String remoteAddr;
    private final String queryString;
    private final Map<String, String> headers;

    /** headers are keyed by lower-case name, with the request path under "context". */
    public HTTPRequest(String remoteAddr, String queryString, Map<String, String> headers) {
        this.remoteAddr = remoteAddr;
        this.queryString = queryString;
        this.headers = headers;
    }

    public String getHeader(String name) { return headers.get(name.toLowerCase()); }
    public String getQueryString() { return queryString; }
    public String getRemoteAddr() { return remoteAddr; }
}
