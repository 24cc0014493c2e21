package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

import java.io.Serializable;

/**
 * This is the base of all published events; Gson serializes these fields along with each
 * subclass's fields.
 */
public class BasicEvent implements NotObfuscated, Serializable {

	private static final long serialVersionUID = 6660574411409780199L;
	
	private String applicationName;
	private String applicationInstance;
	
	/**
	 * Both names are stored as given, without null checks.
	 */
	public BasicEvent(String applicationName, String applicationInstance) {
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
	}
	public String getApplicationInstance() {
		return applicationInstance;
	}
	public String getApplicationName() {
		return applicationName;
	}

	
}
