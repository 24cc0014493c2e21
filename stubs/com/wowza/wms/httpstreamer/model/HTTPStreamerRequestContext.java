/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.model;

import com.wowza.wms.http.IHTTPRequest;

public class HTTPStreamerRequestContext implements IHTTPStreamerRequestContext {

    private final IHTTPRequest request;
    private final int requestType;

    public HTTPStreamerRequestContext(IHTTPRequest request, int requestType) {
        this.request = request;
        this.requestType = requestType;
    }

    public IHTTPRequest getRequest() { return request; }
    public int getRequestType() { return requestType; }
}
