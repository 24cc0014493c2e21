/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.model;

import com.wowza.wms.http.IHTTPRequest;

public interface IHTTPStreamerRequestContext {
    IHTTPRequest getRequest();
    /** The kind of request: playlist, chunklist, media chunk and so on, as the server numbers them. */
    int getRequestType();
}
