package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.rtp.model.RTPSession;

/**
 * An RTSP/RTP or a WebRTC session.
 */
public class RtpClientConnection implements ClientConnection {

	private final RTPSession session;

	public RtpClientConnection(RTPSession session) {
		this.session = session;
	}

	@Override
	public String getId() {
		return session.getSessionId();
	}

	@Override
	public String getUniqueId() {
		// WebRTC and plain RTP get different prefixes, so their ids never collide with each other
		// or with rtmp- and http- ids.
		return (session.isWebRTC() ? "webrtc-" : "rtp-") + getId();
	}

	@Override
	public WMSProperties getProperties() {
		return session.getProperties();
	}

	@Override
	public String getIp() {
		return session.getIp();
	}

	@Override
	public String getQueryString() {
		return session.getQueryStr();
	}

	@Override
	public String getUserAgent() {
		return session.getUserAgent();
	}

	@Override
	public String getReferrer() {
		return session.getReferrer();
	}

	@Override
	public String getStreamName() {
		return session.getStreamName();
	}

	@Override
	public boolean isSecure() {
		return session.isSecure();
	}

	@Override
	public boolean isRtmp() {
		return false;
	}

	@Override
	public boolean isHttp() {
		return false;
	}

	@Override
	public void accept() {
		session.acceptSession();
	}

	@Override
	public void reject() {
		session.rejectSession();
	}

	/**
	 * An RTP session cannot be sent elsewhere, so it is refused.
	 */
	@Override
	public void redirect(String url) {
		// As for RTMP, the session is rejected and then shut down, so it is also disconnected.
		reject();
		shutdown();
	}

	@Override
	public void shutdown() {
		session.shutdown();
	}

	@Override
	public IOPerformanceCounter getStatistics() {
		return session.getIOPerformanceCounter();
	}

	@Override
	public ElapsedTimer getElapsedTimer() {
		return session.getElapsedTime();
	}
}
