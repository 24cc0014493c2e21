package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

/**
 * Sent when a client disconnects or is dropped; serialized to JSON by Gson when it is published.
 */
public class DisconnectEvent extends BasicEvent implements NotObfuscated {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String ip;
	private String streamName;
	private String sessionId;
	/**
	 * Gson writes this enum by its name, e.g. "event":"Disconnect".
	 */
	private StreamEvent event;

	/**
	 * A Disconnect event; clientId is the id of the connection.
	 */
	public DisconnectEvent(String applicationName, String applicationInstance, String userName, String ip, String streamName, String clientId) {
		// clientId is stored as the sessionId, and the event defaults to StreamEvent.Disconnect.
		this(applicationName, applicationInstance, userName, ip, streamName, clientId, StreamEvent.Disconnect);
	}

	public DisconnectEvent(String applicationName, String applicationInstance, String userName, String ip, String streamName, String sessionId, StreamEvent event) {
		super(applicationName, applicationInstance);
		this.userName = userName;
		this.ip = ip;
		this.streamName = streamName;
		this.sessionId = sessionId;
		this.event = event;
	}
}
