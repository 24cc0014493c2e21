package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

import java.io.Serializable;

/**
 * One user of a PpmUpdateEvent: {"username": "john", "duration": 360.578, "session": "..."}, the
 * duration in seconds.
 */
public class PpmUserEntry implements NotObfuscated, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The field names are the JSON keys shown above, so renaming one changes the output.
	 */
	private String username;
	/**
	 * Seconds, with a fraction.
	 */
	private double duration;
	private String session;

	public PpmUserEntry(String username, double duration, String session) {
		this.username = username;
		this.duration = duration;
		this.session = session;
	}
}
