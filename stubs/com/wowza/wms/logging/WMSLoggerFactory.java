/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.logging;

import org.apache.log4j.Logger;

public class WMSLoggerFactory {

    public static WMSLogger getLogger(Class<?> type) {
        return new WMSLogger(Logger.getLogger(type));
    }
}
