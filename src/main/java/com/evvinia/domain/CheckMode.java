package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;

/**
 * How the switchable public mode is checked (wrench.switchable.public.check.mode): public while a
 * file exists, while a query returns rows, or always. The constants are lower case because
 * Configuration looks the stored text up lower-cased.
 */
public enum CheckMode implements NotObfuscated {
	file,
	sql,
	/**
	 * Public always; in this mode no check can fail.
	 */
	constant
}
