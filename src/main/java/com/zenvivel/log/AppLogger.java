/*
 * Writes debug log lines under the configured log tag, or "zenvivel" before AppInit.init has set
 * AppContext.config.
 */
package com.zenvivel.log;

import android.util.Log;

import com.zenvivel.util.AppContext;

public final class AppLogger {

    public static void log(String msg) {
        String tag = AppContext.config == null ? "zenvivel" : AppContext.config.logTag;
        Log.d(tag, msg);
    }
}
