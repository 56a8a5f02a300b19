/*
 * Process-wide settings held in static fields; isYoupinChannel and isChina are filled by
 * ThemeApp.onCreate, and flashLockApkPath is fixed from AppPaths.baseDir when the class first
 * loads.
 */
package com.elbelix.config;

import com.zenvivel.core.AppPaths;

import java.io.File;

public final class AppConfig {
    public static final String flashLockApkPath = AppPaths.baseDir + File.separator + "flashlockscreen.apk";
    public static String firstLaunchKey = "first_launch";
    public static String commonConfigKey = "common_config";
    public static String themeDetailPackage = "com.ralrotro.theme_detail";
    public static boolean isYoupinChannel; // 是否是有品渠道的
    /** Whether the device is in mainland China, from RegionUtils.checkChinaRegion. */
    public static boolean isChina;
}
