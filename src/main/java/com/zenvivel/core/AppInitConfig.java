package com.zenvivel.core;

import android.app.Application;

/**
 * Settings handed to AppInit.init once per process.
 */
public class AppInitConfig {
    /**
     * Source of AppContext.getContext, and of the files folder AppInit.init uses.
     */
    public Application application;
    /**
     * Tag AppLogger.log writes under.
     */
    public String logTag;
    /** Package name sent with the stats events. */
    public String packageName;
    public boolean playEnabled;
    /** Lays AppPaths out on external storage instead of the files folder. */
    public boolean writeToSdCard;
    public boolean extraEnabled;
    /** Folder name of this module, e.g. under the log folder. */
    public String moduleName;
    public boolean autoRefresh;
    public int intentFlags;
}
