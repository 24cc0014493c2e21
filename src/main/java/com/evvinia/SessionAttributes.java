package com.evvinia;

import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.UserToken;
import com.wowza.wms.application.WMSProperties;

/**
 * What the module keeps on a connection, in the connection's properties. The resolved user is
 * kept under "u".
 */
public class SessionAttributes {

	/**
	 * The resolved UserToken is stored under this key.
	 */
	private static final String USER = "u";
	private static final String VERIFIED = "wrench.verified";
	private static final String ACCEPTED = "wrench.accepted";
	private static final String BYPASSED = "wrench.bypassed";
	private static final String AUTHORIZED = "wrench.authorized";
	private static final String SESSION = "wrench.session";
	private static final String KILLED = "wrench.killed";
	private static final String PPV_ACTIVE = "wrench.ppv.active";
	private static final String PPV_START = "wrench.ppv.start";

	private static UserToken getUser(ClientConnection connection) {
		return (UserToken) connection.getProperties().getProperty(USER);
	}

	/**
	 * @return the resolved username, or "" when no user is bound to the connection
	 */
	public static String getUsername(ClientConnection connection) {
		UserToken user = getUser(connection);
		// Returns "" rather than null, so callers need no null checks.
		return user == null || user.getUsername() == null ? "" : user.getUsername();
	}

	/**
	 * @return the token the client sent, or "" when no user is bound to the connection
	 */
	public static String getToken(ClientConnection connection) {
		UserToken user = getUser(connection);
		return user == null || user.getToken() == null ? "" : user.getToken();
	}

	public static String getHashedToken(ClientConnection connection) {
		UserToken user = getUser(connection);
		// Unlike the other getters, returns null when no user is bound.
		return user == null ? null : user.getHashedToken();
	}

	public static boolean isEncoder(ClientConnection connection) {
		UserToken user = getUser(connection);
		return user != null && user.isEncoder();
	}

	public static int getBitrateLimit(ClientConnection connection) {
		UserToken user = getUser(connection);
		// 0 when no user is bound.
		return user == null ? 0 : user.getBitrateLimit();
	}

	public static void markVerified(ClientConnection connection) {
		connection.getProperties().setProperty(VERIFIED, true);
	}

	public static void markUnverified(ClientConnection connection) {
		connection.getProperties().setProperty(VERIFIED, false);
	}

	public static boolean isVerified(ClientConnection connection) {
		// Flags that were never set read as false.
		return connection.getProperties().getPropertyBoolean(VERIFIED, false);
	}

	/**
	 * An accepted connection is pay-per-view active from now until the monitor has charged it.
	 */
	public static void markAccepted(ClientConnection connection) {
		WMSProperties properties = connection.getProperties();
		properties.setProperty(ACCEPTED, true);
		// The start is the accept time in epoch milliseconds; getPpvStartTime gives 0 for a
		// connection never accepted.
		properties.setProperty(PPV_START, System.currentTimeMillis());
		properties.setProperty(PPV_ACTIVE, true);
	}

	public static void markBypassed(ClientConnection connection) {
		connection.getProperties().setProperty(BYPASSED, true);
	}

	public static boolean isBypassed(ClientConnection connection) {
		return connection.getProperties().getPropertyBoolean(BYPASSED, false);
	}

	public static void setAuthorized(ClientConnection connection, boolean authorized) {
		connection.getProperties().setProperty(AUTHORIZED, authorized);
	}

	/**
	 * The session hash that the SQL hooks and events name the connection by.
	 */
	public static void setSession(ClientConnection connection, String session) {
		connection.getProperties().setProperty(SESSION, session);
	}

	public static String getSessionId(ClientConnection connection) {
		// null when setSession was never called.
		return (String) connection.getProperties().getProperty(SESSION);
	}

	/**
	 * Marks a connection that is being dropped, so the monitor leaves it alone.
	 */
	public static void setKilled(ClientConnection connection) {
		connection.getProperties().setProperty(KILLED, true);
	}

	public static boolean isKilled(ClientConnection connection) {
		return connection.getProperties().getPropertyBoolean(KILLED, false);
	}

	public static boolean isPpvEnabled(ClientConnection connection) {
		return connection.getProperties().getPropertyBoolean(PPV_ACTIVE, false);
	}

	public static long getPpvStartTime(ClientConnection connection) {
		return connection.getProperties().getPropertyLong(PPV_START, 0L);
	}

	/**
	 * Clearing this ends pay-per-view for the connection; the start time stays as it was.
	 */
	public static void setPpvActive(ClientConnection connection, boolean active) {
		connection.getProperties().setProperty(PPV_ACTIVE, active);
	}
}
