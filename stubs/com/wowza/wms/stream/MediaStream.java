/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.stream;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.rtp.model.RTPSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stream; the host calls publish, play, pause, pauseRaw, close and unpublish, and the stream tells its listeners. A closed stream stays closed. */
public class MediaStream implements IMediaStream {

    public static final String BASE_STREAM_EXT = "flv";

    private final String name;
    private final IClient client;
    private final RTPSession rtpSession;
    private final WMSProperties properties = new WMSProperties();
    private final List<IMediaStreamActionNotify> listeners = new CopyOnWriteArrayList<>();
    private boolean closed;

    public MediaStream(String name, IClient client, RTPSession rtpSession) {
        this.name = name;
        this.client = client;
        this.rtpSession = rtpSession;
    }

    public String getName() { return name; }
    public WMSProperties getProperties() { return properties; }
    public IClient getClient() { return client; }
    public RTPSession getRTPSession() { return rtpSession; }
    public void addClientListener(IMediaStreamActionNotify listener) { listeners.add(listener); }
    public void removeClientListener(IMediaStreamActionNotify listener) { listeners.remove(listener); }

    public void publish() { listeners.forEach(l -> l.onPublish(this, name, false, false)); }
    public void unpublish() { listeners.forEach(l -> l.onUnPublish(this, name, false, false)); }
    public void play() { listeners.forEach(l -> l.onPlay(this, name, 0, -1, 1)); }
    public void pause(boolean isPause) { listeners.forEach(l -> l.onPause(this, isPause, 0)); }
    public void pauseRaw(boolean isPause) {
        listeners.stream().filter(l -> l instanceof IMediaStreamActionNotify2).forEach(l -> ((IMediaStreamActionNotify2) l).onPauseRaw(this, isPause, 0));
    }
    public synchronized void close() {
        if (!closed) {
            closed = true;
            listeners.forEach(l -> l.onStop(this));
        }
    }
}
