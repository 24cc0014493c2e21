/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils {

    /**
     * "a=1&b=x%20y" -> {a=1, b=x y}, in the order of the query. Values are URL-decoded (UTF-8, '+' is a space;
     * a malformed escape leaves the value as it is), names are kept as they are. A part without '=' has the
     * value ""; empty parts are skipped; a repeated name keeps its first position and its last value.
     */
    public static Map<String, String> splitQueryStr(String queryStr) {
        Map<String, String> params = new LinkedHashMap<>();
        if (queryStr == null) {
            return params;
        }
        for (String part : queryStr.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                // kept undecoded
            }
            params.put(name, value);
        }
        return params;
    }

    /** The reverse of splitQueryStr: "name=value" joined with '&', values URL-encoded (UTF-8) when urlEncode. */
    public static String assembleQueryStr(Map<String, String> params, boolean urlEncode) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            if (urlEncode) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            query.append(entry.getKey()).append('=').append(value);
        }
        return query.toString();
    }
}
