/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.http;

import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.vhost.IVHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Answers a crossdomain.xml request with a policy that allows every domain. */
public class HTTPCrossdomainHandler {

    static final String POLICY = "<?xml version=\"1.0\"?>\n"
            + "<cross-domain-policy>\n"
            + "\t<allow-access-from domain=\"*\" />\n"
            + "</cross-domain-policy>\n";

    private IVHost vhost;
    private WMSProperties properties;

    public void setVHost(IVHost vhost) { this.vhost = vhost; }
    public void setProperties(WMSProperties properties) { this.properties = properties; }

    public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        resp.setHeader("Content-Type", "text/xml");
        try {
            resp.getOutputStream().write(POLICY.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
