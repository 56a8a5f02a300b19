package com.zenvivel.util;

import android.os.Looper;

public final class UiThreadUtils {

    public static boolean isMainThread() {
//       Looper.getMainLooper(我的主looper)：    Returns the application's main looper, which lives in the main thread of the application.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void ensureMainThread() {
        if (!isMainThread())
            throw new IllegalStateException("ensureUiThread: thread check failed");
    }
}
