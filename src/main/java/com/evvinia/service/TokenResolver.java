package com.evvinia.service;

import com.evvinia.domain.UserToken;

/**
 * Finds the user a token was issued to.
 */
public interface TokenResolver {

	/**
	 * @return the user, or null when the token resolves to no user
	 */
	UserToken resolveToken(String hashedToken, String rawToken, String ip);
}
