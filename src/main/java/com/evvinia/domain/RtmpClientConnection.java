package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.stream.IMediaStream;

import java.util.List;

/**
 * An RTMP client seen as a ClientConnection. Every value is read from the client on each call.
 */
public class RtmpClientConnection implements ClientConnection {

	private final IClient client;

	public RtmpClientConnection(IClient client) {
		this.client = client;
	}

	@Override
	public String getId() {
		// The numeric client id as text. It is only distinct among RTMP clients, hence the prefix
		// in getUniqueId.
		return String.valueOf(client.getClientId());
	}

	@Override
	public String getUniqueId() {
		return "rtmp-" + getId();
	}

	@Override
	public WMSProperties getProperties() {
		return client.getProperties();
	}

	@Override
	public String getIp() {
		return client.getIp();
	}

	@Override
	public String getQueryString() {
		return client.getQueryStr();
	}

	/**
	 * RTMP clients send their Flash version in place of a User-Agent header.
	 */
	@Override
	public String getUserAgent() {
		return client.getFlashVer();
	}

	@Override
	public String getReferrer() {
		return client.getReferrer();
	}

	/**
	 * The name of the first stream the client opened, null before it opened any.
	 */
	@Override
	public String getStreamName() {
		List<IMediaStream> streams = client.getStreams();
		return streams.isEmpty() ? null : streams.get(0).getName();
	}

	@Override
	public boolean isSecure() {
		return client.isSecure();
	}

	@Override
	public boolean isRtmp() {
		return true;
	}

	@Override
	public boolean isHttp() {
		return false;
	}

	@Override
	public void accept() {
		client.acceptConnection();
	}

	@Override
	public void reject() {
		client.rejectConnection();
	}

	/**
	 * An RTMP client cannot be sent elsewhere, so it is refused.
	 */
	@Override
	public void redirect(String url) {
		// Both steps are taken so the refused client is also disconnected.
		reject();
		shutdown();
	}

	@Override
	public void shutdown() {
		client.shutdownClient();
	}

	@Override
	public void closeAllStreams() {
		for (IMediaStream stream : client.getStreams()) {
			stream.close();
		}
	}

	@Override
	public List getStreams() {
		return client.getStreams();
	}

	@Override
	public IOPerformanceCounter getStatistics() {
		return client.getIOPerformanceCounter();
	}

	@Override
	public ElapsedTimer getElapsedTimer() {
		return client.getElapsedTime();
	}
}
