/*
 * Lets callers hand work to the main thread's looper or to one shared cached thread pool, so they
 * can switch threads without keeping a handler of their own.
 */
package com.zenvivel.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }

    public static void runInBackground(Runnable r) {
        background.execute(r);
    }
}
