package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

public class PublicationEvent extends BasicEvent implements NotObfuscated {

	/**
	 * This value is the same serialVersionUID as PpmUpdateEvent.
	 */
	private static final long serialVersionUID = 3709207073420872148L;
	private String streamName;
    private String event;
    private String userName;
    private boolean isWebRTC;

    public PublicationEvent(String applicationName, String applicationInstance, String streamName, StreamEvent event, String userName, boolean isWebRTC) {
        super(applicationName, applicationInstance);
        this.streamName = streamName;
        // Only the enum name is stored. A null event throws a NullPointerException here.
        this.event = event.name();
        this.userName = userName;
        this.isWebRTC = isWebRTC;
    }

    public String getEvent() {
        return event;
    }

    public String getStream() {
        return streamName;
    }

    public String getUsername() {
        return userName;
    }

	@Override
	public String toString() {
		return "PublicationEvent [stream=" + streamName + ", event=" + event + ", username=" + userName + ", isWebRTC="
				+ isWebRTC + "]";
	}


}
