package com.elbelix.provider;

/**
 * Times of the theme app's lock-screen requests, in milliseconds since the epoch; 0 when unset.
 */
public final class ThemeProvider {
    /** When the theme page started. */
    public static long startTime;
    /** When the lock-screen apk download finished. */
    public static long downloadTime;
    /** When the lock server was last asked for the store link. */
    public static long lastRequestTime;
}
