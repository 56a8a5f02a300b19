/*
 * Reports facts about this and other installed packages and starts APK installs through the system
 * installer. The build time comes from the timestamp of the classes.dex entry inside the installed
 * APK. DateTimeUtils.formatTime formats it, and the result is cached in a static field after the
 * first call.
 */
package com.zenvivel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackageUtils {
    static int appVersion = -1;
    static String appLabel = null;
    static PackageManager packageManager = null;
    static String buildTime = null;
    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    /**
     * The result is cached after the first call even when the dex time could not be read; in that
     * case -1 is what gets formatted.
     */
    public static String getBuildTime() {
        if (buildTime == null) {
            buildTime = DateTimeUtils.formatTime(getDexTime(getPackageName()));
        }
        return buildTime;
    }

    // Uses the timestamp of classes.dex inside the installed apk
    private static long getDexTime(String packageName) {
        // The PackageManager is fetched once and kept.
        if (packageManager == null)
            packageManager = AppContext.getContext().getPackageManager();

        long time = -1;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
                    0);
            // try-with-resources closes the ZipFile. A missing classes.dex entry makes getEntry
            // return null, and the exception that follows is caught, leaving -1.
            try (ZipFile zf = new ZipFile(ai.sourceDir)) {
                ZipEntry ze = zf.getEntry("classes.dex");
                time = ze.getTime();
            }
        } catch (Exception e) {
            return time;
        }
        return time;
    }
    /**
     * 根据apk路径安装apk
     *
     * @param apkPath
     * @return
     */
    public static boolean installApk(Context context, String apkPath) {
        return installApkWithInstaller(context, apkPath, null);
    }

    /**
     * Returns true once startActivity returns, which only means the installer screen was launched,
     * not that the install finished. A missing file or any exception gives false. A non-null
     * installer is passed as EXTRA_INSTALLER_PACKAGE_NAME.
     */
    public static boolean installApkWithInstaller(Context context, String apkPath, String installer) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(apkPath);
            if (file.exists()) {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                if (installer != null) {
                    intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, installer);
                }
                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 判断此包是否安装
     *
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // 检查 pkg 是否安装
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            return (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
