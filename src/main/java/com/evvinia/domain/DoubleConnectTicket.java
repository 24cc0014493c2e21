package com.evvinia.domain;

/**
 * Lets up to count further HTTP connections from the same IP with the same token be accepted
 * without the checks, within timeoutSeconds of the ticket's creation (see
 * wrench.http.autoaccept.ticket.count and wrench.http.autoaccept.ticket.timeout).
 */
public class DoubleConnectTicket {

	private final String username;
	private final int count;
	private final long expiresAt;
	/**
	 * Starts at count and only goes down. Guarded by this, as are isUsable and getRemaining.
	 */
	private int remaining;

	public DoubleConnectTicket(String ticket, String username, int count, int timeoutSeconds) {
		this.username = username;
		this.count = count;
		this.remaining = count;
		// The 1000L makes the product a long, so a large timeout cannot overflow int. For example,
		// 30 seconds gives now + 30000 ms.
		this.expiresAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
	}

	/**
	 * True while the ticket has neither expired nor been used up; a true answer takes one use.
	 */
	public synchronized boolean isUsable() {
		// A count of 0 or less gives a ticket that is never usable.
		if (remaining > 0 && !isExpired()) {
			remaining--;
			return true;
		}
		return false;
	}

	/**
	 * True once the timeout has passed; such a ticket is never usable again.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	/**
	 * The number of connections the ticket was issued for.
	 */
	public int getCount() {
		return count;
	}

	public synchronized int getRemaining() {
		return remaining;
	}

	public String getUsername() {
		return username;
	}
}
