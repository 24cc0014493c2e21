package com.evvinia;

import com.wowza.wms.http.HTTProvider2Base;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.vhost.IVHost;

/**
 * HTTP provider on a Wowza virtual host; its only behavior is logging each request's query string.
 */
public class WrenchHttpProvider extends HTTProvider2Base {

    public void onHTTPRequest (IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        // No response body or status is written here.
        System.out.println("Wrench: onHTTPRequest " + req.getQueryString());
    }
}
