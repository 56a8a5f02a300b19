/*
 * Finds the current process name by matching this pid against ActivityManager's running processes,
 * and caches the name for later calls.
 */
package com.zenvivel.util;

import android.app.ActivityManager;
import android.content.Context;

public final class ProcessUtils {
    static String cachedProcessName = null;
    static String cachedSafeProcessName = null;
    public static String getProcessName() {
        if (cachedProcessName != null)
            return cachedProcessName;

        if (AppContext.getContext() == null) {
            // Neither this result nor the "unknown" returned below is cached, so later calls retry
            // the lookup.
            return "unknown";
        }
        if (cachedProcessName == null) {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(
                    Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    cachedProcessName = process.processName;
                    return cachedProcessName;
                }
            }
        }
        return "unknown";
    }

    public static String getSafeProcessName() {
        // Makes the name usable in file names; for example, "pkg:remote" becomes "pkg-remote".
        return getProcessName().replace(':', '-');
    }
}
