/*
 * Resolves a "zenvivel" folder on external storage once, at class load, and builds per-app log
 * file paths under it.
 */
package com.zenvivel.util;

import android.os.Environment;

import java.io.File;

/**
 * 计算该应用的log目录在哪
 */
public final class LogDirUtils {
    private static final File storageRoot;
    private static final File zenvivelDir;
    static {
        /* If the external storage path lies under the emulated storage
         * target, use the EXTERNAL_STORAGE environment path instead. */
        File storage = Environment.getExternalStorageDirectory();
        String target = System.getenv("EMULATED_STORAGE_TARGET");
        if (target == null || target.length() == 0) {
            // Fallback prefix used when the environment variable is unset or empty.
            target = "/storage/emulated";
        }
        // For example, "/storage/emulated/0" starts with "/storage/emulated", so it is replaced by
        // the EXTERNAL_STORAGE path.
        if (storage.getPath().startsWith(target)) {
            storage = new File(System.getenv("EXTERNAL_STORAGE"));
        }

        storageRoot = storage;
        zenvivelDir = new File(storageRoot, "zenvivel");
    }
    private static File cachedLogDir = null;
    /**
     * Returns zenvivel/<AppContext.getAppDirName()>/.log. The directory is computed on the first
     * call, but ensureFile runs on every call.
     */
    public static File getLogFile() {
        if (cachedLogDir == null) {
            cachedLogDir = new File(zenvivelDir, AppContext.getAppDirName());
        }

        File logFile = new File(cachedLogDir, ".log");
        FileHelper.ensureFile(logFile.getPath());
        return logFile;
    }
}
