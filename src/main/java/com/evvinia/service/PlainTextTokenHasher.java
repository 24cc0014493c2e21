package com.evvinia.service;

/**
 * Leaves the token as it is, for resolvers that store the tokens in plain text.
 */
public class PlainTextTokenHasher implements TokenHasher {

	@Override
	public String hash(String raw) {
		// The resolvers then get the same value as both hashedToken and rawToken.
		return raw;
	}
}
