package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

/**
 * This event is serialized to JSON by Gson when it is published. Its toString includes the token
 * but leaves out the event and session id.
 */
public class AuthorizationEvent extends BasicEvent implements NotObfuscated {

	private static final long serialVersionUID = 1L;
	
	private String streamName;
	private String userName;
	private String token;
	private String ip;
	private StreamEvent event;
	private String sessionId;
	
	/**
	 * The ip argument comes after token and before event, so take care with argument order at call
	 * sites.
	 */
	public AuthorizationEvent(String applicationName, String applicationInstance, String streamName, String userName, String token, String ip,  StreamEvent event, String sessionId) {
		super(applicationName, applicationInstance);
		this.streamName = streamName;
		this.userName = userName;
		this.token = token;
		this.event = event;
		this.ip = ip;
		this.sessionId = sessionId;
	}
	public String getStreamName() {
		return streamName;
	}
	public String getToken() {
		return token;
	}
	public String getUserName() {
		return userName;
	}

	public StreamEvent getEvent() {
		return event;
	}
	public void setEvent(StreamEvent event) {
		this.event = event;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	@Override
	public String toString() {
		return "AuthorizationEvent [streamName=" + streamName + ", userName=" + userName + ", token=" + token
				+ ", ip = " + ip + "]";
	}

    
	
	
}
