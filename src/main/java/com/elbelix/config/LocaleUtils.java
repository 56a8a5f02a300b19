package com.elbelix.config;

import com.zenvivel.prefs.PrefsCache;

import java.util.Locale;

public final class LocaleUtils {
    /** 首次启动key */
    private static String firstLaunchKey = "first_launch";
    /** 首次应用key */
    private static String firstApplyKey = "first_Apply";
    /** 首次下载应用key */
    private static String firstDownloadKey = "first_Download";
    /** 首次安装应用key */
    private static String firstInstallKey = "first_Install";

    private static String simCountyIsoKey = "sim_county_iso";

    /**
     * Each isFirst check reads true until the matching mark...Done stores false, so a fresh
     * install reports every event as first.
     */
    public static Boolean isFirstLaunch() {
        return PrefsCache.getBoolean(firstLaunchKey, true);
    }

    public static void markLaunchDone() {
        PrefsCache.putBoolean(firstLaunchKey, false);
    }

    public static Boolean isFirstApply() {
        return PrefsCache.getBoolean(firstApplyKey, true);
    }

    public static void markApplyDone() {
        PrefsCache.putBoolean(firstApplyKey, false);
    }

    public static Boolean isFirstDownload() {
        return PrefsCache.getBoolean(firstDownloadKey, true);
    }

    public static void markDownloadDone() {
        PrefsCache.putBoolean(firstDownloadKey, false);
    }

    public static Boolean isFirstInstall() {
        return PrefsCache.getBoolean(firstInstallKey, true);
    }

    public static void markInstallDone() {
        PrefsCache.putBoolean(firstInstallKey, false);

    }

    // 获取SIM卡的国家字段
    public static String getSimCountryIso() {
        // Returns an empty string until setSimCountryIso has stored a value.
        return PrefsCache.getString(simCountyIsoKey, "");
    }

    // 存储SIM卡的国家字段
    public static void setSimCountryIso(String countryIso) {
        PrefsCache.writeString(simCountyIsoKey, countryIso, false);
    }

    /**
     * The theme page is shown in the languages theme.xml names the theme in, English and Chinese;
     * ThemeMain opens the beauty center at once in any other.
     */
    public static boolean isSupportedLocale() {
        String language = Locale.getDefault().getLanguage();
        return "en".equals(language) || "zh".equals(language);
    }
}
