/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class HTTPStreamerUtils {

    /**
     * Decodes the %XX escapes of a URL path as UTF-8 bytes; '+' stays a '+' (it is a space only in a query).
     * A '%' not followed by two hex digits is kept as it is. null gives null.
     */
    public static String urlDecode(String str) {
        if (str == null || str.indexOf('%') < 0) {
            return str;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '%' && i + 2 < str.length()
                    && Character.digit(str.charAt(i + 1), 16) >= 0 && Character.digit(str.charAt(i + 2), 16) >= 0) {
                bytes.write(Character.digit(str.charAt(i + 1), 16) * 16 + Character.digit(str.charAt(i + 2), 16));
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(c);
            i++;
        }
        if (bytes.size() > 0) {
            out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
