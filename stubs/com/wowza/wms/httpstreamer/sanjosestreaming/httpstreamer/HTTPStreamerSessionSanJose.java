/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.wowza.wms.httpstreamer.model.HTTPStreamerSession;

import java.util.Map;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSession {

    public HTTPStreamerSessionSanJose(String sessionId, String ip, String streamName, String queryStr, Map<String, String> headers, boolean https) {
        super(sessionId, ip, streamName, queryStr, headers, https);
    }
}
