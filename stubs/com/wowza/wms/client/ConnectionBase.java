/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.client;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

/** What the server keeps of every kind of connection, and the actions taken on it, which the host reads back. */
public abstract class ConnectionBase {

    private final WMSProperties properties = new WMSProperties();
    private final ElapsedTimer elapsedTime = new ElapsedTimer();
    private final IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    private final List<String> actions = new ArrayList<>();
    private final String ip;
    private final String queryStr;
    private final String userAgent;
    private final String referrer;
    private final boolean secure;

    protected ConnectionBase(String ip, String queryStr, String userAgent, String referrer, boolean secure) {
        this.ip = ip;
        this.queryStr = queryStr;
        this.userAgent = userAgent;
        this.referrer = referrer;
        this.secure = secure;
    }

    public WMSProperties getProperties() { return properties; }
    public ElapsedTimer getElapsedTime() { return elapsedTime; }
    public IOPerformanceCounter getIOPerformanceCounter() { return ioPerformance; }
    public String getIp() { return ip; }
    public String getQueryStr() { return queryStr; }
    public String getUserAgent() { return userAgent; }
    public String getReferrer() { return referrer; }
    public boolean isSecure() { return secure; }

    protected synchronized void act(String action) {
        actions.add(action);
    }

    /** The actions taken since the last call, oldest first. */
    public synchronized List<String> drainActions() {
        List<String> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }
}
