package com.evvinia.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The lower-case hex MD5 digest of the UTF-8 bytes of the token; null stays null.
 */
public class Md5TokenHasher implements TokenHasher {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	@Override
	public String hash(String raw) {
		if (raw == null) {
			return null;
		}
		byte[] digest;
		try {
			// MessageDigest is not thread-safe, so each call takes its own instance.
			digest = MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// every Java platform provides MD5
			throw new IllegalStateException("MD5 is not available", e);
		}
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			hex[2 * i] = HEX[(digest[i] >> 4) & 0xf];
			hex[2 * i + 1] = HEX[digest[i] & 0xf];
		}
		return new String(hex);
	}
}
