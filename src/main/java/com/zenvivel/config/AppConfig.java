package com.zenvivel.config;

/**
 * appPrefix is a compile-time constant, so callers hold its value; rebuild them after changing it.
 */
public final class AppConfig {
    /** Prefix of the preference file names. */
    public static final String appPrefix = "zenvivel";
}
