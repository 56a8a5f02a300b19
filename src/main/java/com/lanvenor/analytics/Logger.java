/*
 * Writes the SDK's messages to the Android log under the caller's tag: plain messages at debug,
 * messages with a throwable at warning, logException at error.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Debug log of the SDK through android.util.Log
 */
public final class Logger {

    public static void log(Context context, String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(Context context, String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void logException(Context context, String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
