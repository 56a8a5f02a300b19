/*
 * Builds the app id as package name, underscore, then ANDROID_ID; an unset or empty ANDROID_ID
 * becomes fifteen zeros, so the id always has both parts.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;
import android.provider.Settings;

/**
 * 应用标识：包名加上 ANDROID_ID，读不到时为十五个 0
 */
public final class AppIdProvider {

    private final Context context;

    public AppIdProvider(Context context) {
        this.context = context;
    }

    public final String getAppId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return context.getPackageName() + "_" + (androidId == null || androidId.length() == 0 ? "000000000000000" : androidId);
    }
}
