/*
 * Application startup: after BTCApplication's onCreate it fills an AppInitConfig with this app's
 * package and log tag, with play, SD-card writing, extras and auto-refresh off, starts AppInit,
 * then stores the channel and China-region checks in AppConfig.
 */
package com.elbelix;

import com.zenvivel.core.AppInit;
import com.zenvivel.core.AppInitConfig;
import com.ralrotro.beautify.center.BTCApplication;
import com.elbelix.config.AppConfig;
import com.elbelix.utils.RegionUtils;
import com.elbelix.utils.ThemeUtils;

public class ThemeApp extends BTCApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitConfig config = new AppInitConfig();
        config.application = this;
        config.logTag = "App";
        config.packageName = getPackageName();
        config.playEnabled = false;
        config.writeToSdCard = false;
        config.extraEnabled = false;
        config.moduleName = "Sample App";
        config.autoRefresh = false;
        config.intentFlags = 134217728;
        try {
            // An exception from init is caught and dropped, so the AppConfig flags below are still
            // set.
            AppInit.init(config);
        } catch (Exception e) {
        }

        AppConfig.isYoupinChannel = ThemeUtils.isYoupinChannel();
        AppConfig.isChina = RegionUtils.checkChinaRegion(getApplicationContext());
    }
}
