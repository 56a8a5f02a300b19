/*
 * Holds the theme archive directory and the two archive suffixes that ThemeFiles uses.
 */
package com.zenvivel.theme;

public class ThemeConstants {
    /**
     * Has no initializer and is joined directly to file names with no separator added, so it must
     * be set, ending in a separator, before paths are built.
     */
    public static String THEME_ZIP_PATH;
    public static String THEME_ZIP_TYPE_APK = ".iDoZ";
    public static String THEME_ZIP_TYPE_EXTREDATA = ".iDoD";
    public static final String KEY_EN = "en";
    public static final String KEY_CN = "cn";
}
