/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

public interface IHTTPRequest {
    /** The header by lower-case name; "context" is the request path. */
    String getHeader(String name);
    String getQueryString();
}
