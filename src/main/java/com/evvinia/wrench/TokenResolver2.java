package com.evvinia.wrench;

import com.evvinia.domain.UserToken;

/**
 * Resolves the user token from the stream query string.
 */
public interface TokenResolver2 {
    String parseTokenFromQuery(String query);
    String hash(String token);
    UserToken resolveToken(String hashedToken, String rawToken, String ip);
}
