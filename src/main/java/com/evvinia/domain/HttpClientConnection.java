package com.evvinia.domain;

import com.wowza.util.ElapsedTimer;
import com.wowza.util.IOPerformanceCounter;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * An HTTP streamer session seen as a ClientConnection. The address and query string are copied at
 * construction and the setters can replace them. Everything else is read from the session on each
 * call.
 */
public class HttpClientConnection implements ClientConnection {

	private final IHTTPStreamerSession session;
	private String ip;
	private String queryString;
	private String context;

	/**
	 * @param ipOverrideHeader the header that carries the client's address behind a proxy, empty
	 *                         or null for none
	 */
	public HttpClientConnection(IHTTPStreamerSession session, String ipOverrideHeader) {
		this.session = session;
		// Later changes to the session's query are not seen, so only setQueryString replaces this
		// copy.
		this.queryString = session.getQueryStr();
		if (ipOverrideHeader != null && ipOverrideHeader.length() > 0) {
			// The header is looked up by its lower-cased name, whatever case it was configured in.
			// Its text is taken as the address as it stands.
			this.ip = session.getHTTPHeader(ipOverrideHeader.toLowerCase());
		}
		// An absent or empty header falls back to the session's own address.
		if (this.ip == null || this.ip.isEmpty()) {
			this.ip = session.getIpAddress();
		}
	}

	@Override
	public String getId() {
		return session.getSessionId();
	}

	@Override
	public String getUniqueId() {
		// The prefix keeps the ids of different connection kinds apart when they share the same
		// text.
		return "http-" + getId();
	}

	@Override
	public WMSProperties getProperties() {
		return session.getProperties();
	}

	@Override
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * The path of the request being checked.
	 */
	public void setContext(String context) {
		this.context = context;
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
		return session.isHTTPS();
	}

	@Override
	public boolean isRtmp() {
		return false;
	}

	@Override
	public boolean isHttp() {
		return true;
	}

	@Override
	public void accept() {
		session.acceptSession();
	}

	@Override
	public void reject() {
		session.rejectSession();
	}

	@Override
	public void redirect(String url) {
		session.redirectSession(url);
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
