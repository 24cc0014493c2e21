package com.evvinia.service.impl;

import com.evvinia.domain.UserToken;
import com.evvinia.service.TokenResolver;

/**
 * Used when neither a resolver query nor a resolver URL is set: every token is user "anonymous".
 */
public class FixTokenResolver implements TokenResolver {

	@Override
	public UserToken resolveToken(String hashedToken, String rawToken, String ip) {
		// Every token passes with no IP, timestamp or bitrate limit, and never as an encoder.
		return new UserToken("anonymous", null, null, hashedToken, rawToken, false);
	}
}
