/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

import java.util.LinkedHashMap;
import java.util.Map;

public class Application implements IApplication {

    private final String name;
    private final IVHost vhost;
    private final String configPath;
    private final Map<String, IApplicationInstance> instances = new LinkedHashMap<>();

    public Application(String name, IVHost vhost, String configPath) {
        this.name = name;
        this.vhost = vhost;
        this.configPath = configPath;
    }

    public String getName() { return name; }
    public IVHost getVHost() { return vhost; }
    public String getConfigPath() { return configPath; }
    public IApplicationInstance getAppInstance(String name) { return instances.get(name); }

    public void addAppInstance(IApplicationInstance instance) {
        instances.put(instance.getName(), instance);
    }
}
