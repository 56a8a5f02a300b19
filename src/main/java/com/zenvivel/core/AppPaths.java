package com.zenvivel.core;

/**
 * Folders of the app, set by AppInit.init.
 */
public final class AppPaths {
    /** Base folder, without a trailing separator. */
    public static String baseDir;
    /** Unpacked themes, ending with a separator. */
    public static String themeDir;
    /**
     * No trailing separator, unlike themeDir.
     */
    public static String IMAGE_CACHE_DIR;
}
