/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

public class HostPort {

    private final int port;
    private final SSLConfig sslConfig;

    /** sslConfig is null for a port without SSL. */
    public HostPort(int port, SSLConfig sslConfig) {
        this.port = port;
        this.sslConfig = sslConfig;
    }

    public int getPort() { return port; }
    public SSLConfig getSSLConfig() { return sslConfig; }
    public boolean isSecure() { return sslConfig != null; }
}
