package com.evvinia.service;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * The lower-case hex MD5 digest of the UTF-8 bytes of the token; null stays null.
 */
public class Md5TokenHasher implements TokenHasher {

	@Override
	public String hash(String raw) {
		// The output is always 32 hex characters.
		return raw == null ? null : DigestUtils.md5DigestAsHex(raw.getBytes(StandardCharsets.UTF_8));
	}
}
