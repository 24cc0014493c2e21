package com.evvinia.wrench.ui;

/**
 * This is a checked exception for configuration errors, carrying a message only.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = -1678296333507927497L;

}
