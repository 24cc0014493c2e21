/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.WMSProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class VHost implements IVHost {

    private final String name;
    private final WMSProperties properties = new WMSProperties();
    private final HostPortList hostPorts = new HostPortList();
    private final Map<String, IApplication> applications = new LinkedHashMap<>();

    public VHost(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public WMSProperties getProperties() { return properties; }
    public HostPortList getHostPortsList() { return hostPorts; }
    public IApplication getApplication(String name) { return applications.get(name); }

    public void addApplication(IApplication application) {
        applications.put(application.getName(), application);
    }
}
