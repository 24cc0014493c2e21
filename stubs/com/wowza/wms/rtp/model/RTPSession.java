/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.rtp.model;

import com.wowza.wms.client.ConnectionBase;

/** An RTSP/RTP or a WebRTC session. */
public class RTPSession extends ConnectionBase {

    private final String sessionId;
    private final String streamName;
    private final boolean webRTC;

    public RTPSession(String sessionId, String ip, String streamName, String queryStr, String userAgent, String referrer, boolean secure, boolean webRTC) {
        super(ip, queryStr, userAgent, referrer, secure);
        this.sessionId = sessionId;
        this.streamName = streamName;
        this.webRTC = webRTC;
    }

    public String getSessionId() { return sessionId; }
    public String getStreamName() { return streamName; }
    public boolean isWebRTC() { return webRTC; }
    public void acceptSession() { act("accepted"); }
    public void rejectSession() { act("rejected"); }
    public void shutdown() { act("shut down"); }
}
