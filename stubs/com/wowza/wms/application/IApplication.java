/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

public interface IApplication {
    String getName();
    IVHost getVHost();
    /** The path of the application's Application.xml. */
    String getConfigPath();
    IApplicationInstance getAppInstance(String name);
}
