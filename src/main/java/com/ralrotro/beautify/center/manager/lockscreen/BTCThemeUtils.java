package com.ralrotro.beautify.center.manager.lockscreen;

import android.net.Uri;

import com.zenvivel.util.AppContext;
import com.ralrotro.beautify.center.util.PathConfig;

public final class BTCThemeUtils {

    /**
     * The package name of the theme the lock-screen app uses, from its content provider; null
     * when the app is missing or tells none.
     */
    public static String getUsedTheme() {
        try {
            // The theme package name comes back as the provider's getType answer, not as a MIME
            // type.
            return AppContext.getContext().getContentResolver()
                    .getType(Uri.parse("content://com.zenvivel.flashlockscreen/used_theme"));
        } catch (Exception e) {
            // Any failure, such as the app being missing, gives null.
            e.printStackTrace();
            return null;
        }
    }

    /** Where a lock-screen theme downloads before it is moved into the theme zip folder. */
    public static String getThemeDLPath(String themeName) {
        // Plain concatenation, so downloadDir must end with a separator.
        return PathConfig.downloadDir + themeName;
    }

    public static String getWallPaperDLPath(String name, String suffix) {
        // WALLPAPER_PATH must end with a separator, and suffix includes its dot, e.g. ".jpg".
        return BTCThemeHelper.WALLPAPER_PATH + name + suffix;
    }

    public static String getWidgetDLPath(String name) {
        return PathConfig.weatherThemeDir + name;
    }

    public static String getAdvertAppDLPath(String name) {
        return PathConfig.advertDir + name;
    }
}
