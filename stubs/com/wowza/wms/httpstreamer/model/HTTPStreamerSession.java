/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.model;

import com.wowza.wms.client.ConnectionBase;

import java.util.Map;

public class HTTPStreamerSession extends ConnectionBase implements IHTTPStreamerSession {

    private final String sessionId;
    private final String streamName;
    private final Map<String, String> headers;

    /** headers are keyed by lower-case name. */
    public HTTPStreamerSession(String sessionId, String ip, String streamName, String queryStr, Map<String, String> headers, boolean https) {
        super(ip, queryStr, headers.get("user-agent"), headers.get("referer"), https);
        this.sessionId = sessionId;
        this.streamName = streamName;
        this.headers = headers;
    }

    public String getSessionId() { return sessionId; }
    public String getIpAddress() { return getIp(); }
    public String getHTTPHeader(String name) { return headers.get(name.toLowerCase()); }
    public String getStreamName() { return streamName; }
    public boolean isHTTPS() { return isSecure(); }
    public void acceptSession() { act("accepted"); }
    public void rejectSession() { act("rejected"); }
    public void redirectSession(String url) { act("redirected to " + url); }
    public void shutdown() { act("shut down"); }
    public long getTimeRunningSeconds() { return getElapsedTime().getTime() / 1000; }
}
