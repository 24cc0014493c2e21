/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse {

    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int responseCode = 200;

    public void setHeader(String name, String value) { headers.put(name, value); }
    public void setResponseCode(int code) { this.responseCode = code; }
    public OutputStream getOutputStream() { return body; }

    public int getResponseCode() { return responseCode; }
    public String getHeader(String name) { return headers.get(name); }
    public String getBody() { return new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8); }
}
