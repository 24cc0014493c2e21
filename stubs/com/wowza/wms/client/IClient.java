/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.client;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.stream.IMediaStream;

import java.util.List;

/** An RTMP client. */
public interface IClient {
    int getClientId();
    WMSProperties getProperties();
    String getIp();
    String getQueryStr();
    String getFlashVer();
    String getReferrer();
    boolean isSecure();
    void acceptConnection();
    void rejectConnection();
    void shutdownClient();
    List<IMediaStream> getStreams();
    IOPerformanceCounter getIOPerformanceCounter();
    ElapsedTimer getElapsedTime();
}
