/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WMSLogger {

    private final Logger logger;

    public WMSLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(Object message) { logger.info(message); }
    public void warn(Object message) { logger.warn(message); }
    public void debug(Object message) { logger.debug(message); }
    public void error(Object message) { logger.error(message); }
    public void error(Object message, Throwable t) { logger.error(message, t); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isErrorEnabled() { return logger.isEnabledFor(Level.ERROR); }
}
