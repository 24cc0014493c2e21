/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.util;

/** Measures the time since a connection started. */
public class ElapsedTimer {

    private final long start = System.currentTimeMillis();

    public long getTime() {
        return System.currentTimeMillis() - start;
    }

    public double getTimeSeconds() {
        return getTime() / 1000.0;
    }
}
