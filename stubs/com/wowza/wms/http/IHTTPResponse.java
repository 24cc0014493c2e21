/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse {
    void setHeader(String name, String value);
    void setResponseCode(int code);
    OutputStream getOutputStream();
}
