/*
 * Static helpers that read and write org.json objects and swallow JSONException. The getters fall
 * back to a default, null or false when the object is null, lacks the key or can't convert the
 * value. putNonEmpty skips empty values, and putValue creates the object when it is missing.
 */
package com.lanvenor.analytics.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {


    /**
     * 参数按 key、value 交替排列，个数必须为偶数；value 为空的键值对会被跳过
     */
    public final static void putNonEmpty(JSONObject jsonObject, String... keyValuePairs) {
        try {
            // A zero or odd number of arguments adds nothing at all: ("a", "1", "b") is ignored
            // whole instead of adding "a".
            if (keyValuePairs.length > 0 && keyValuePairs.length % 2 == 0) {
                for (int i = 0; i < keyValuePairs.length; i += 2) {
                    String key = keyValuePairs[i];
                    String value = keyValuePairs[i + 1];
                    // Null and zero-length values are skipped, but a whitespace-only value such as
                    // " " is still put.
                    if (value != null && value.length() > 0) {
                        jsonObject.put(key, value);
                    }
                }
            }
        } catch (JSONException ex) {

        }
    }

    /**
     * A null object gives null, not the text "null".
     */
    public final static String jsonToString(JSONObject jsonObject) {
        String jsonString = null;
        if (jsonObject != null) {
            jsonString = jsonObject.toString();
        }
        return jsonString;
    }


    public final static int getIntOrDefault(JSONObject jsonObject, String key, int defaultValue) {
        int value = defaultValue;
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                // getInt throws when the stored value can't be read as a number; the exception is
                // printed and defaultValue is returned.
                value = jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }


    public final static long getLongOrDefault(JSONObject jsonObject, String key, long defaultValue) {
        long value = defaultValue;
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                // Same rules as getIntOrDefault, with a long value; a key that is missing and a
                // key that can't be converted both give defaultValue.
                value = jsonObject.getLong(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }


    public final static String getStringOrNull(JSONObject jsonObject, String key) {
        String value = null;
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * A missing key, a failed conversion and a stored false all return false, so callers can't
     * tell these cases apart.
     */
    public final static boolean getBooleanOrFalse(JSONObject jsonObject, String key) {

        boolean value = false;
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                value = jsonObject.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;

    }

    /**
     * A null object is replaced by a new one, so callers must use the return value. If put fails,
     * the error is printed and the object is returned without the key.
     */
    public final static JSONObject putValue(JSONObject jsonObject, String key, Object value) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


}
