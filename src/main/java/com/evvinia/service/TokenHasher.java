package com.evvinia.service;

/**
 * Turns the token a client sent into the form the token resolver looks it up by.
 */
public interface TokenHasher {
	/**
	 * The implementations here map null to null, and the same input always gives the same output.
	 */
	String hash(String raw);
}
