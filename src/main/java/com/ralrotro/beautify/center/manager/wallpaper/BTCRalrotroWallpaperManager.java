package com.ralrotro.beautify.center.manager.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.text.TextUtils;

import com.zenvivel.prefs.PrefsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sets image files as the system wallpaper and remembers which one is in use.
 */
public final class BTCRalrotroWallpaperManager {

    private static BTCRalrotroWallpaperManager instance;

    /**
     * Creates the single instance on the first call and returns that same one after.
     */
    public static BTCRalrotroWallpaperManager getInstance() {
        if (instance == null) {
            instance = new BTCRalrotroWallpaperManager();
        }
        return instance;
    }

    /**
     * @return false when the path is empty, the file is missing or the wallpaper could not be set
     */
    public boolean setWallpaperAsPath(Context context, String path) {
        // An empty path or a folder returns false here, before any stream is opened or any stack
        // trace printed.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            WallpaperManager.getInstance(context).setStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The close still runs after a failed setStream; a failing close is only printed and
            // doesn't change the result.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keeps the name up to its last dot: "a.b.jpg" is stored as "a.b", a name with no dot as
        // is, and ".jpg" as "".
        String name = new File(path).getName();
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        // Reached only after setStream succeeded.
        PrefsCache.putString(BTCWallPaperUtils.KEY_USED_WALLPAPER, name);
        return true;
    }
}
