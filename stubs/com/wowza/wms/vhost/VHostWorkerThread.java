/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

public class VHostWorkerThread extends Thread {

    public VHostWorkerThread(IVHost vhost) {
        super(vhost.getName() + "-worker");
    }
}
