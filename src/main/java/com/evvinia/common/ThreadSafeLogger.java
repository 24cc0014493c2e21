package com.evvinia.common;

import com.wowza.wms.logging.WMSLogger;

/**
 * Wraps the module's logger so that the module, its monitor and its web UI threads write one
 * line at a time.
 */
public class ThreadSafeLogger extends WMSLogger {

	private final WMSLogger logger;

	public ThreadSafeLogger(WMSLogger logger) {
		// The superclass gets no logger; every call shown here goes to the wrapped one.
		super(null);
		this.logger = logger;
	}

	/**
	 * Synchronized on this wrapper, so only calls made through the same instance are serialized.
	 */
	@Override
	public synchronized void info(Object message) {
		logger.info(message);
	}

	@Override
	public synchronized void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public synchronized void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public synchronized void error(Object message) {
		logger.error(message);
	}

	@Override
	public synchronized void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	/**
	 * Level checks only read and take no lock.
	 */
	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}
}
