/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.client;

import com.wowza.wms.stream.IMediaStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client extends ConnectionBase implements IClient {

    private final int clientId;
    private final List<IMediaStream> streams = new CopyOnWriteArrayList<>();

    public Client(int clientId, String ip, String queryStr, String flashVer, String referrer, boolean secure) {
        super(ip, queryStr, flashVer, referrer, secure);
        this.clientId = clientId;
    }

    public int getClientId() { return clientId; }
    public String getFlashVer() { return getUserAgent(); }
    public List<IMediaStream> getStreams() { return streams; }
    /**
     * Only recorded here; Wowza acts on the connection.
     */
    public void acceptConnection() { act("accepted"); }
    public void rejectConnection() { act("rejected"); }
    public void shutdownClient() { act("shut down"); }
}
