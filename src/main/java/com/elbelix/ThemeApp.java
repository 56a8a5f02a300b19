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
        AppInitConfig item = new AppInitConfig();
        item.application = this;
        item.logTag = "App";
        item.packageName = getPackageName();
        item.playEnabled = false;
        item.writeToSdCard = false;
        item.extraEnabled = false;
        item.moduleName = "Sample App";
        item.autoRefresh = false;
        item.intentFlags = 134217728;
        // Any exception from AppInit.init is swallowed, so the channel flag and region check below
        // still run when init fails.
        try {
            AppInit.init(item);
        } catch (Exception e) {
        }

        AppConfig.launchFlag = ThemeUtils.isYoupinChannel();
        AppConfig.isChina = RegionUtils.checkChinaRegion(getApplicationContext());
    }
}
