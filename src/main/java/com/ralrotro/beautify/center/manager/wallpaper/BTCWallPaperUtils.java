package com.ralrotro.beautify.center.manager.wallpaper;

import com.zenvivel.prefs.PrefsCache;

public final class BTCWallPaperUtils {

    /**
     * The key BTCRalrotroWallpaperManager writes; package-private, so only this package uses it.
     */
    static final String KEY_USED_WALLPAPER = "used_wallpaper";

    /**
     * The file name, without its extension, of the wallpaper last set through
     * BTCRalrotroWallpaperManager, e.g. "ralrotro_wallpaper_42"; empty before any.
     */
    public static String getUsedWallPaper() {
        return PrefsCache.getString(KEY_USED_WALLPAPER, "");
    }
}
