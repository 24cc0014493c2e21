/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.stream;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.rtp.model.RTPSession;

public interface IMediaStream {
    String getName();
    WMSProperties getProperties();
    /** The RTMP client of the stream, or null for a stream that came another way. */
    IClient getClient();
    /** The RTP or WebRTC session of the stream, or null. */
    RTPSession getRTPSession();
    void addClientListener(IMediaStreamActionNotify listener);
    void removeClientListener(IMediaStreamActionNotify listener);
    /** Stops the stream. */
    void close();
}
