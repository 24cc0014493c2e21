/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.application;

import java.util.Hashtable;

/** The properties of an application, client, session or stream; a null value removes the key. */
public class WMSProperties extends Hashtable<String, Object> {

    public Object getProperty(String key) {
        return get(key);
    }

    public void setProperty(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }

    public String getPropertyStr(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public boolean getPropertyBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    public int getPropertyInt(String key, int defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Integer.parseInt(String.valueOf(value).trim());
    }

    public long getPropertyLong(String key, long defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Long.parseLong(String.valueOf(value).trim());
    }
}
