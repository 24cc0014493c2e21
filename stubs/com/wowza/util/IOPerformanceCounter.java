/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.util;

/** The byte counts and rates the server measures for a connection; the host sets what it measured. */
public class IOPerformanceCounter {

    private volatile long messagesInBytes;
    private volatile long messagesOutBytes;
    private volatile double messagesInBytesRate;
    private volatile double messagesOutBytesRate;

    public long getMessagesInBytes() { return messagesInBytes; }
    public long getMessagesOutBytes() { return messagesOutBytes; }
    public double getMessagesInBytesRate() { return messagesInBytesRate; }
    public double getMessagesOutBytesRate() { return messagesOutBytesRate; }

    /** A measured in-rate over one second: the rate, and the bytes it adds to the total. */
    public void measureIn(double bytesPerSecond) {
        this.messagesInBytesRate = bytesPerSecond;
        this.messagesInBytes += (long) bytesPerSecond;
    }
}
