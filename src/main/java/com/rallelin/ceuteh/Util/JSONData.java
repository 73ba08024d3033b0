/*
 * Reads keys from a JSONObject that may itself be null, returning null for a missing object and ""
 * for a missing or null string.
 */
package com.rallelin.ceuteh.Util;

import org.json.JSONObject;

/** Null-safe reads from a JSONObject. */
public class JSONData {

    public static JSONObject getJSONObject(JSONObject object, String key) {
        return object == null ? null : object.optJSONObject(key);
    }

    public static String getString(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }
}
