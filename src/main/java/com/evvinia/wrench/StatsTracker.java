package com.evvinia.wrench;

import com.evvinia.domain.Configuration;
import com.wowza.wms.logging.WMSLogger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts the HTTP streamer requests of each session over a sliding time window, for the limit of
 * wrench.http.request.limit per wrench.http.request.limit.time.window seconds.
 */
public class StatsTracker {

	private final Configuration config;
	private final WMSLogger logger;
	/**
	 * The times (ms) of each session's requests within the window, oldest first.
	 */
	private final Map<String, Deque<Long>> requests = new HashMap<>();
	/**
	 * Starts at 0, so the first call always sweeps.
	 */
	private long lastSweep;

	public StatsTracker(Configuration config, WMSLogger logger) {
		this.config = config;
		this.logger = logger;
	}

	/**
	 * Records a request of the session. The limit and the window are read from the configuration
	 * on every call; a limit of 0 or less is no limit.
	 *
	 * @return false when the session has made more requests than the limit within the window,
	 *         this one included
	 */
	public synchronized boolean addRequest(int requestType, String sessionId) {
		// All state is touched only inside this synchronized method, which guards the plain
		// HashMap.
		long now = System.currentTimeMillis();
		// For example, a 10 s window at now = 50000 ms starts at 40000, so requests at 40000 or
		// earlier no longer count.
		long windowStart = now - config.getHttpRequestLimitTimeWindow() * 1000L;

		Deque<Long> times = requests.get(sessionId);
		if (times == null) {
			times = new ArrayDeque<>();
			requests.put(sessionId, times);
		}
		// The request is recorded before the check and stays recorded when refused. With a limit
		// of 5, the sixth request within the window is refused, and so is every further one until
		// older ones leave the window.
		times.addLast(now);
		dropOlder(times, windowStart);

		// forget the sessions whose requests have all left the window, at most once a second
		if (now - lastSweep >= 1000) {
			lastSweep = now;
			Iterator<Deque<Long>> iterator = requests.values().iterator();
			while (iterator.hasNext()) {
				Deque<Long> other = iterator.next();
				// Other sessions are trimmed with this call's window, because the window length is
				// read fresh on each call.
				dropOlder(other, windowStart);
				if (other.isEmpty()) {
					iterator.remove();
				}
			}
		}

		// requestType is only logged. Every type counts the same.
		int limit = config.getHttpRequestLimit();
		if (limit > 0 && times.size() > limit) {
			logger.info("Session " + sessionId + " made " + times.size() + " requests in the last " + config.getHttpRequestLimitTimeWindow()
					+ "s, which is over the limit of " + limit + " (request type: " + requestType + ")");
			return false;
		}
		return true;
	}

	/**
	 * Removes the times at or before windowStart, so a request exactly one window old has left it.
	 */
	private static void dropOlder(Deque<Long> times, long windowStart) {
		while (!times.isEmpty() && times.peekFirst() <= windowStart) {
			times.removeFirst();
		}
	}
}
