/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.application;

import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.vhost.IVHost;

import java.util.List;

public interface IApplicationInstance {
    String getName();
    IApplication getApplication();
    IVHost getVHost();
    WMSProperties getProperties();
    List<IClient> getClients();
    List<IHTTPStreamerSession> getHTTPStreamerSessions();
    List<RTPSession> getRTPSessions();
    List<RTPSession> getWebRTCSessions();
    int getWebRTCSessionCount();
    /** The folder the instance reads its content (media lists among them) from. */
    String getStreamStoragePath();
    /** 2 for a stream type that names a media list (smil), 1 for a plain media file. */
    int getMediaReaderContentType(String streamType);
}
