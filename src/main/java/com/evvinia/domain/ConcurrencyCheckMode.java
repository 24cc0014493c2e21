package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;

/**
 * What makes two sessions the same user for the duplicate check (wrench.duplicate.check.mode).
 * The constants are lower case because Configuration looks the stored text up with valueOf.
 */
public enum ConcurrencyCheckMode implements NotObfuscated {
	/**
	 * The stored text must match a constant name exactly, so renaming a constant breaks
	 * configurations that name it.
	 */
	username,
	token
}
