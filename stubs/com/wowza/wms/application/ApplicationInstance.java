/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.application;

import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.vhost.IVHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** An application instance holding its properties and the connections the host made. */
public class ApplicationInstance implements IApplicationInstance {

    private final String name;
    private final IApplication application;
    private final WMSProperties properties = new WMSProperties();
    private final String streamStoragePath;
    private final List<IClient> clients = new CopyOnWriteArrayList<>();
    private final List<IHTTPStreamerSession> httpSessions = new CopyOnWriteArrayList<>();
    private final List<RTPSession> rtpSessions = new CopyOnWriteArrayList<>();

    public ApplicationInstance(String name, IApplication application, String streamStoragePath) {
        this.name = name;
        this.application = application;
        this.streamStoragePath = streamStoragePath;
    }

    public String getName() { return name; }
    public IApplication getApplication() { return application; }
    public IVHost getVHost() { return application.getVHost(); }
    public WMSProperties getProperties() { return properties; }
    public List<IClient> getClients() { return clients; }
    public List<IHTTPStreamerSession> getHTTPStreamerSessions() { return httpSessions; }
    public String getStreamStoragePath() { return streamStoragePath; }

    /** Plain RTP and WebRTC sessions both; getWebRTCSessions picks the WebRTC ones. */
    public List<RTPSession> getRTPSessions() { return rtpSessions; }

    public List<RTPSession> getWebRTCSessions() {
        return rtpSessions.stream().filter(RTPSession::isWebRTC).collect(Collectors.toList());
    }

    public int getWebRTCSessionCount() { return getWebRTCSessions().size(); }

    public int getMediaReaderContentType(String streamType) {
        return "smil".equalsIgnoreCase(streamType) ? 2 : 1;
    }
}
