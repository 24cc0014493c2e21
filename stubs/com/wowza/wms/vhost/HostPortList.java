/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort> {
}
