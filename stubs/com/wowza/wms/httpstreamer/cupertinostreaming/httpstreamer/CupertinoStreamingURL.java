/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a streaming request path such as "live/_definst_/smil:myfile.smil/jwplayer.smil" (a leading
 * slash and a "?query" are dropped, empty segments ignored): the last segment is the requested file, the one
 * before it the stream name, the first the application and those between the application and the stream name
 * the instance (joined with '/'), "_definst_" when there are none. With fewer than three segments nothing is
 * known and every getter gives null.
 */
public class CupertinoStreamingURL {

    private String appName;
    private String appInstanceName;
    private String streamName;

    /** The flag is accepted as the caller passes it; the stand-in parses the same way either way. */
    public CupertinoStreamingURL(String path, boolean flag) {
        if (path == null) {
            return;
        }
        int qpos = path.indexOf('?');
        if (qpos >= 0) {
            path = path.substring(0, qpos);
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        int n = segments.size();
        if (n < 3) {
            return;
        }
        appName = segments.get(0);
        streamName = segments.get(n - 2);
        appInstanceName = n == 3 ? "_definst_" : String.join("/", segments.subList(1, n - 2));
    }

    public String getAppName() { return appName; }
    public String getAppInstanceName() { return appInstanceName; }
    public String getStreamName() { return streamName; }
}
