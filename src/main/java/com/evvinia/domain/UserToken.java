package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;

/**
 * The user a token resolves to, kept in the connection's property "u".
 */
public class UserToken implements NotObfuscated {

	/**
	 * HttpTokenResolver and SqlTokenResolver return null instead of building a user without a
	 * name.
	 */
	private final String username;
	private final String ip;
	/**
	 * Token generation time in Unix seconds, null when the resolver did not return it.
	 */
	private final Long timestamp;
	private final String hashedToken;
	/**
	 * The raw token as the client sent it. toString leaves it and the hash out, so logging a user
	 * does not print them.
	 */
	private final String token;
	private final boolean encoder;
	/**
	 * Maximum allowed bitrate in bits per second, 0 for no limit.
	 */
	private int bitrateLimit;

	/**
	 * bitrateLimit is not a constructor argument. It stays 0, meaning no limit, until
	 * setBitrateLimit is called.
	 */
	public UserToken(String username, String ip, Long timestamp, String hashedToken, String token, boolean encoder) {
		this.username = username;
		this.ip = ip;
		this.timestamp = timestamp;
		this.hashedToken = hashedToken;
		this.token = token;
		this.encoder = encoder;
	}

	public String getUsername() {
		return username;
	}

	public String getIp() {
		return ip;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getHashedToken() {
		return hashedToken;
	}

	public String getToken() {
		return token;
	}

	public boolean isEncoder() {
		return encoder;
	}

	public int getBitrateLimit() {
		return bitrateLimit;
	}

	public void setBitrateLimit(int bitrateLimit) {
		this.bitrateLimit = bitrateLimit;
	}

	@Override
	public String toString() {
		return "UserToken [username=" + username + ", ip=" + ip + ", timestamp=" + timestamp + ", encoder=" + encoder + ", bitrateLimit=" + bitrateLimit + "]";
	}
}
