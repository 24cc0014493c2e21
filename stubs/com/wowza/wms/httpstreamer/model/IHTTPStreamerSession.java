/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.model;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;

public interface IHTTPStreamerSession {
    String getSessionId();
    WMSProperties getProperties();
    String getIpAddress();
    String getHTTPHeader(String name);
    String getQueryStr();
    String getUserAgent();
    String getReferrer();
    String getStreamName();
    boolean isHTTPS();
    void acceptSession();
    void rejectSession();
    void redirectSession(String url);
    void shutdown();
    long getTimeRunningSeconds();
    IOPerformanceCounter getIOPerformanceCounter();
    ElapsedTimer getElapsedTime();
}
