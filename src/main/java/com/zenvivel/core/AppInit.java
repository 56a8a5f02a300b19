package com.zenvivel.core;

import android.os.Environment;

import com.zenvivel.prefs.BigPrefsCache;
import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.util.AppContext;

import java.io.File;

/**
 * Sets up the base library: the context and settings for AppContext, the AppPaths folders and the
 * preference caches.
 */
public final class AppInit {

    /**
     * Run before AppContext, AppPaths, PrefsCache or BigPrefsCache are used. A second call
     * overwrites all of them.
     */
    public static void init(AppInitConfig config) {
        AppContext.config = config;
        // Without writeToSdCard everything goes under the app's private files folder.
        File root = config.writeToSdCard ? Environment.getExternalStorageDirectory()
                : config.application.getFilesDir();
        AppPaths.baseDir = root.getPath();
        AppPaths.themeDir = AppPaths.baseDir + File.separator + "theme" + File.separator;
        AppPaths.IMAGE_CACHE_DIR = AppPaths.baseDir + File.separator + "imageCache";
        // Only the base folder is made here. themeDir and the image cache are left to their users.
        new File(AppPaths.baseDir).mkdirs();
        PrefsCache.init();
        BigPrefsCache.init();
    }
}
