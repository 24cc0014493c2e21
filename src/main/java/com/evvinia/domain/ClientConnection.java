package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;

import java.util.Collections;
import java.util.List;

/**
 * One view over the three kinds of session the server has: RTMP clients, HTTP streamer sessions
 * and RTP (RTSP or WebRTC) sessions.
 */
public interface ClientConnection {

	/**
	 * The client id of an RTMP client, the session id of the other kinds.
	 */
	String getId();

	/**
	 * The id together with the kind, unique across all kinds of session.
	 */
	String getUniqueId();

	WMSProperties getProperties();

	String getIp();

	String getQueryString();

	String getUserAgent();

	String getReferrer();

	String getStreamName();

	boolean isSecure();

	boolean isRtmp();

	boolean isHttp();

	void accept();

	void reject();

	void redirect(String url);

	void shutdown();

	/**
	 * Closes the streams of an RTMP client; the other kinds carry one stream, which ends with the
	 * session.
	 */
	default void closeAllStreams() {
	}

	/**
	 * Only RTMP clients override this; other kinds report no streams.
	 */
	default List getStreams() {
		return Collections.emptyList();
	}

	IOPerformanceCounter getStatistics();

	ElapsedTimer getElapsedTimer();

	/**
	 * 0 for the kinds that do not override getStreams.
	 */
	default int getStreamCount() {
		return getStreams().size();
	}

	/**
	 * Seconds since the connection was made.
	 */
	default double getConnectionTime() {
		// May hold a fraction of a second.
		return getElapsedTimer().getTimeSeconds();
	}

	/**
	 * The time the connection was made, in milliseconds since the epoch.
	 */
	default long getConnectTime() {
		// Now minus the elapsed time; e.g. 5000 ms elapsed at time T gives T - 5000.
		return System.currentTimeMillis() - getElapsedTimer().getTime();
	}
}
