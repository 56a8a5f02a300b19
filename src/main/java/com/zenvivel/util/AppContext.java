package com.zenvivel.util;

import android.content.Context;

import com.zenvivel.core.AppInitConfig;

/**
 * The application context and settings that AppInit.init was given.
 */
public final class AppContext {
    public static AppInitConfig config;

    public static Context getContext() {
        // null until AppInit.init has run.
        return config == null ? null : config.application;
    }

    /** The app's own package name. */
    public static String getPackageName() {
        // Throws when called before AppInit.init, because getContext is then null.
        return getContext().getPackageName();
    }

    /** The package name setting, sent as "pkg" with the stats events. */
    public static String getEventParams() {
        // Taken from the config, not the context, so it can differ from getPackageName.
        return config.packageName;
    }

    public static String getAppDirName() {
        return config.moduleName;
    }
}
