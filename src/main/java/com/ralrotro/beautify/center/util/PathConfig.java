package com.ralrotro.beautify.center.util;

/**
 * Storage folders of the beauty center, set once in BTCApplication.onCreate; each ends with a
 * separator except rootDir.
 */
public final class PathConfig {

    /**
     * rootDir alone has no trailing separator, so join it with File.separator. The others take a
     * name directly. All are null until BTCApplication.onCreate.
     */
    public static String rootDir;
    public static String themeDir;
    public static String themeAssetsDir;
    public static String themeNameListDir;
    public static String themeZipDir;
    /** Where advert apps are downloaded. */
    public static String advertDir;
    public static String downloadDir;
    public static String tempDir;
    public static String imageDir;
    public static String dataDir;
    public static String weatherThemeDir;
    public static String weatherAssetsDir;
    public static String weatherThemeNameListDir;
    public static String weatherPreviewsDir;
}
