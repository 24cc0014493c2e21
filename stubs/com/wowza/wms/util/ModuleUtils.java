/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleUtils {

    /** A stream type prefix: letters, digits or '_' and a ':' ahead of anything else (so not a ':' in a query). */
    private static final Pattern TYPE_PREFIX = Pattern.compile("^([A-Za-z0-9_]+):(.*)$", Pattern.DOTALL);

    /**
     * Splits a stream name into {name, stream type}: "smil:file.smil" -> {"file.smil", "smil"},
     * "mp4:a" -> {"a", "mp4"}, "a" -> {"a", defaultExt}. null gives {null, defaultExt}.
     */
    public static String[] decodeStreamExtension(String name, String defaultExt) {
        if (name != null) {
            Matcher m = TYPE_PREFIX.matcher(name);
            if (m.matches()) {
                return new String[] { m.group(2), m.group(1) };
            }
        }
        return new String[] { name, defaultExt };
    }
}
