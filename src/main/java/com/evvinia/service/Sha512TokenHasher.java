package com.evvinia.service;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lombok.SneakyThrows;

/**
 * The lower-case hex SHA-512 digest of the UTF-8 bytes of the token; null stays null.
 */
public class Sha512TokenHasher implements TokenHasher {

	/**
	 * The checked exception of getInstance is rethrown unchecked. Every Java platform provides
	 * SHA-512.
	 */
	@SneakyThrows
	@Override
	public String hash(String raw) {
		// %0128x restores leading zeros that BigInteger drops. A digest starting with 0x0a would
		// otherwise give 127 characters.
		return raw == null ? null : String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(raw.getBytes(StandardCharsets.UTF_8))));
	}
}
