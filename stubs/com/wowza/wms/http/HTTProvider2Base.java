/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.IVHost;

/** An HTTP provider bound to a host port of a virtual host; the host calls onHTTPRequest for each request it routes to it. */
public abstract class HTTProvider2Base {

    protected IVHost vhost;
    protected HostPort hostPort;
    protected WMSProperties properties;

    public void onBind(IVHost vhost, HostPort hostPort) {
        this.vhost = vhost;
        this.hostPort = hostPort;
    }

    public void setProperties(WMSProperties properties) {
        this.properties = properties;
    }

    /** True when the request may go on; the stand-in has no HTTP authentication configured, so always true. */
    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        return true;
    }

    public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
