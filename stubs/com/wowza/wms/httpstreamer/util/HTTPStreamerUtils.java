/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.httpstreamer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HTTPStreamerUtils {

    /** Decodes the %XX escapes of a URL path as UTF-8; '+' stays a '+' (it is a space only in a query). */
    public static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return str;
        }
    }
}
