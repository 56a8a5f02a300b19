package com.ralrotro.beautify.center.util;

/**
 * Hardcoded configuration values.
 */
public final class AppConfig {

    public static String appId = "YOUR_APP_ID";

    public static String placementId = "YOUR_PLACEMENT_ID";

    /** Base URL; the language code is appended by callers. */
    public static String homeUrl = "http://config.example:16080/home?languageCode=";

}
