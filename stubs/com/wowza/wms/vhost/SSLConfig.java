/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

public class SSLConfig {

    private final String keyStorePath;
    private final String keyStorePass;

    public SSLConfig(String keyStorePath, String keyStorePass) {
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePass;
    }

    public String getKeyStorePath() { return keyStorePath; }
    public String getKeyStorePass() { return keyStorePass; }
}
