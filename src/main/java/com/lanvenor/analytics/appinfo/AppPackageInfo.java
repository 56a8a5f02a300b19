/*
 * Reads this app's version name, version code and signing certificate digest from PackageManager,
 * querying it anew on every call; when the package lookup fails, the version name and signature
 * are null and the code is 0.
 */
package com.lanvenor.analytics.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * 从PackageManager读取应用的版本和签名
 */
public final class AppPackageInfo implements PackageInfo2 {

    private final Context context;

    public AppPackageInfo(Context context) {
        this.context = context;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = packageInfo(0);
        return info == null ? null : info.versionName;
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = packageInfo(0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * MD5 of the first signing certificate in hex, or null when the package has none.
     */
    @Override
    public String getSignature() {
        PackageInfo info = packageInfo(PackageManager.GET_SIGNATURES);
        // Also null when the package reports no signatures.
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())) {
                // Each byte gives two lowercase hex digits, negatives included (-1 becomes "ff"),
                // so the 16-byte MD5 gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private PackageInfo packageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
