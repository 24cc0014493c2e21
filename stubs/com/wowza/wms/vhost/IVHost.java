/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.WMSProperties;

public interface IVHost {
    String getName();
    WMSProperties getProperties();
    HostPortList getHostPortsList();
    IApplication getApplication(String name);
}
