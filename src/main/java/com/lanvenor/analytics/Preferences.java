package com.lanvenor.analytics;

import android.content.Context;

import com.lanvenor.analytics.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON blobs kept in the SDK's SharedPreferences file
 */
public final class Preferences {
    private static final String NAME = "dot_analytics";

    /**
     * Null when the key is missing or its text is not a JSON object.
     */
    public static JSONObject getJson(Context context, String key) {
        // A missing key gives null before any parsing.
        String value = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null object removes the key.
     */
    public static void putJson(Context context, String key, JSONObject json) {
        // commit() writes before it returns, so the caller waits on the disk.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putString(key, JsonUtils.jsonToString(json)).commit();
    }
}
