// A plain stand-in for the content provider of the lock-screen app com.zenvivel.flashlockscreen
// (another app, not rebuilt), authority "com.zenvivel.flashlockscreen": getType answers
// "used_theme" with the package of the theme in use (null for its default theme) and "version"
// with the versionCode of the installed com.zenvivel.flashlockscreen package.
package com.zenvivel.fls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public class LockScreenProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenvivel.flashlockscreen";

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("flashlockscreen", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if ("used_theme".equals(uri.getLastPathSegment())) {
            return state(getContext()).getString("used_theme", null);
        }
        if ("version".equals(uri.getLastPathSegment())) {
            try {
                return String.valueOf(getContext().getPackageManager().getPackageInfo(AUTHORITY, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
