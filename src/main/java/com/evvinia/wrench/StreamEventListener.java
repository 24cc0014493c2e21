package com.evvinia.wrench;

import com.evvinia.SessionAttributes;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.RtpClientConnection;
import com.evvinia.domain.UserToken;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.PublicationEvent;
import com.evvinia.wrench.publish.StreamEvent;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * Listens to the actions of one stream and publishes a PublicationEvent for each to
 * wrench.publish.http.url. It also runs wrench.publish.authorization.sql for RTP publishers (RTMP
 * publishers are checked by Wrench.publish).
 */
public class StreamEventListener implements IMediaStreamActionNotify2 {

	private final WMSLogger logger;
	private final Configuration config;
	private final TokenResolver2 tokenResolver;
	private final NamedParameterJdbcTemplate jdbcTemplate;
	private final EventPublisher publisher;
	private final String applicationName;
	private final String applicationInstance;
	/**
	 * The RTP session whose user was resolved here, and that user (null when the token resolved to
	 * none): a token is resolved once, as the resolver may invalidate it.
	 */
	private RTPSession resolvedSession;
	private UserToken resolvedUser;

	public StreamEventListener(WMSLogger logger, Configuration config, TokenResolver2 tokenResolver, NamedParameterJdbcTemplate jdbcTemplate, EventPublisher publisher,
			String applicationName, String applicationInstance) {
		this.logger = logger;
		this.config = config;
		this.tokenResolver = tokenResolver;
		this.jdbcTemplate = jdbcTemplate;
		this.publisher = publisher;
		this.applicationName = applicationName;
		this.applicationInstance = applicationInstance;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		try {
			// Only streams without an RTMP client go through the RTP check. A failed check, or an
			// exception in it, means no Publish event is sent.
			if (stream.getClient() == null && stream.getRTPSession() != null && !passRtpPublishAuthorization(stream, streamName)) {
				return;
			}
			publish(stream, streamName, StreamEvent.Publish);
		} catch (Exception e) {
			logger.error("Error handling publish of stream " + streamName + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
		publish(stream, streamName, StreamEvent.Unpublish);
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
		publish(stream, streamName, StreamEvent.Play);
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location) {
		// Resuming from a pause is reported as Start.
		publish(stream, stream.getName(), isPause ? StreamEvent.Pause : StreamEvent.Start);
	}

	@Override
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location) {
		publish(stream, stream.getName(), StreamEvent.PauseRaw);
	}

	@Override
	public void onSeek(IMediaStream stream, double location) {
		// no event for seeking
	}

	@Override
	public void onStop(IMediaStream stream) {
		publish(stream, stream.getName(), StreamEvent.Stop);
	}

	private void publish(IMediaStream stream, String streamName, StreamEvent event) {
		try {
			// The WebRTC flag is taken from the RTP session only when the stream has no RTMP
			// client.
			RTPSession session = stream.getClient() == null ? stream.getRTPSession() : null;
			PublicationEvent publication = new PublicationEvent(applicationName, applicationInstance, streamName, event, getUsername(stream),
					session != null && session.isWebRTC());
			logVerbose("Publishing stream event " + publication);
			publisher.publish(publication);
		} catch (Exception e) {
			logger.error("Error publishing " + event + " event of stream " + streamName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the publish authorization query for a publisher without an RTMP client; zero rows or a
	 * database error reject and shut down the RTP session. Bypassed sessions pass when
	 * wrench.bypass.publish.allowed is on.
	 */
	private boolean passRtpPublishAuthorization(IMediaStream stream, String streamName) {
		// With no query or no template configured, every RTP publisher passes.
		if (!StringUtils.hasLength(config.getOnPublishAuthSql()) || jdbcTemplate == null) {
			return true;
		}
		RTPSession session = stream.getRTPSession();
		if (config.isBypassIpAllowedToPublish() && SessionAttributes.isBypassed(new RtpClientConnection(session))) {
			logger.info("RTP publisher from bypassed IP (" + session.getIp() + ") is allowed to publish stream " + streamName);
			return true;
		}

		// This may resolve the token. The Publish event sent afterwards reuses that result through
		// resolveUser instead of resolving again.
		String username = getUsername(stream);
		// username is null when the token resolved to no user, and the query then gets null bound.
		Map params = new HashMap();
		params.put("username", username);
		params.put("stream", streamName);
		boolean allowed;
		try {
			List<Map<String, Object>> rows = jdbcTemplate.queryForList(config.getOnPublishAuthSql(), params);
			// Any row passes, whatever it holds.
			allowed = !rows.isEmpty();
			logger.info(rows.size() + " rows returned from publish authorization SQL query for RTP publisher " + username + " of stream " + streamName + ", authorization "
					+ (allowed ? "passed" : "failed"));
		} catch (Exception e) {
			logger.error("Error executing publish authorization SQL query for RTP publisher " + username + ": " + e.getMessage(), e);
			allowed = false;
		}

		if (!allowed) {
			logger.info("RTP publisher " + username + " is not allowed to publish " + streamName + ", disconnecting session " + session.getSessionId());
			session.rejectSession();
			session.shutdown();
		}
		// False makes onPublish skip the Publish event.
		return allowed;
	}

	/**
	 * The user in property "u" of the stream's RTMP client or RTP session; for an RTP session
	 * without one, the user its query's token resolves to. Null when there is none.
	 */
	private String getUsername(IMediaStream stream) {
		IClient client = stream.getClient();
		if (client != null) {
			// An RTMP client without property "u" gives null. No token is resolved for it here.
			return usernameOf((UserToken) client.getProperties().getProperty("u"));
		}
		RTPSession session = stream.getRTPSession();
		if (session == null) {
			return null;
		}
		UserToken user = (UserToken) session.getProperties().getProperty("u");
		if (user != null) {
			return user.getUsername();
		}
		return usernameOf(resolveUser(session));
	}

	/**
	 * Synchronized so the pair resolvedSession and resolvedUser is always read and written
	 * together.
	 */
	private synchronized UserToken resolveUser(RTPSession session) {
		// Compared by identity, and only the most recent session is remembered. A null result is
		// cached too, so an unresolved token is not retried for the same session.
		if (resolvedSession != session) {
			String token = tokenResolver.parseTokenFromQuery(session.getQueryStr());
			// A query without a token gives null without calling the resolver.
			resolvedUser = token == null ? null : tokenResolver.resolveToken(tokenResolver.hash(token), token, session.getIp());
			resolvedSession = session;
			logVerbose("Token of RTP session " + session.getSessionId() + " resolved to " + resolvedUser);
		}
		return resolvedUser;
	}

	private static String usernameOf(UserToken user) {
		return user == null ? null : user.getUsername();
	}

	private void logVerbose(String message) {
		if (config.isVerbose()) {
			logger.info(message);
		}
	}
}
