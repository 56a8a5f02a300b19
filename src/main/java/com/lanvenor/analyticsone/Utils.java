/*
 * Static helpers that test text, collections and maps for emptiness, convert a JSONObject into a
 * map of strings, and write debug and error logs under one tag.
 */
package com.lanvenor.analyticsone;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of utility methods for problems that Android developers shouldn't have.
 */
public final class Utils {

    @SuppressLint("SimpleDateFormat") private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private static final String LOGTAG = "AnalyticsOne.Utils";

    public static boolean isEmpty(CharSequence inputChars) {
        // Null, empty and whitespace-only text all count as empty, since getTrimmedLength ignores
        // leading and trailing characters up to and including space; "  \t" is empty, "a " isn't.
        return TextUtils.isEmpty(inputChars) || TextUtils.getTrimmedLength(inputChars) == 0;
    }


    /**
     * A null collection counts as empty, so callers can skip their own null check.
     */
    @SuppressWarnings("rawtypes") public static boolean isEmpty(Collection inputCol) {
        return inputCol == null || inputCol.size() == 0;
    }

    @SuppressWarnings("rawtypes") public static boolean isEmpty(Map inputMap) {
        return inputMap == null || inputMap.size() == 0;
    }

    /**
     * Returns null for a null object, otherwise a new map whose values are the String.valueOf text
     * of each value: {"n":3,"b":true} gives "3" and "true". A key whose get fails maps to null.
     */
    public static HashMap<String, String> toStringMap(JSONObject jsonObject) {
        HashMap<String, String> result = null;
        if (jsonObject != null) {
            result = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = null;
                try {
                    value = String.valueOf(jsonObject.get(key));
                } catch (JSONException e) {

                }
                result.put(key, value);
            }
        }
        return result;
    }

    public static void logDebug(String format, Object... formatArgs) {
        // The text is built by String.format before Log.d is called, which is why callers check
        // the log level first. A format that needs more arguments than given throws an
        // IllegalFormatException.
        Log.d(LOGTAG, String.format(format, formatArgs));
    }

    public static void logError(Throwable error, String format, Object... formatArgs) {
        // Passing the throwable lets Log.e append its stack trace after the formatted message.
        Log.e(LOGTAG, String.format(format, formatArgs), error);
    }
}
