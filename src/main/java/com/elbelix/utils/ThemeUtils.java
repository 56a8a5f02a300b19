/*
 * Static helpers for themes: launching the package installer for an apk, checking installed
 * packages and their version codes, and building the theme-server URL. Others parse
 * assets/theme.xml into currentTheme, open a URL in Google Play or any viewer, delete the
 * downloaded lock-screen apk and read the channel from meta-data.
 */
package com.elbelix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Xml;

import com.zenvivel.util.AppContext;
import com.elbelix.config.AppConfig;
import com.elbelix.bean.ThemeBean;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public final class ThemeUtils {

    /**
     * Null until loadThemeConfig parses theme.xml; a failed open leaves the earlier value.
     */
    public static ThemeBean currentTheme;

    /**
     * Uses the package-archive MIME type so the system installer handles the file; NEW_TASK is
     * required when context is not an Activity.
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Any exception, not only a missing package, counts as not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    public static int getVersionCode(String packageName) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        // Stays -1 and is returned as such when the package cannot be found.
        int versionCode = -1;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Example: a non-China build with package "com.a.b" gives the server address followed by
     * "publishType=googleplay&packageName=com.a.b". That URL has the prefix and the "googleplay"
     * text that DownloadManager.download checks, so it goes to NetworkRequester instead of being
     * downloaded.
     */
    public static String buildThemeUrl() {
        String publishType = AppConfig.isChina ? "china" : "googleplay";
        String packageName = AppContext.getPackageName();

        try {
            publishType = URLEncoder.encode(publishType, "utf-8");
            packageName = URLEncoder.encode(packageName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new StringBuilder()
                .append("http://theme.lockserver.example:16070/getLockScreenNew?")
                .append("publishType").append("=").append(publishType).append("&")
                .append("packageName").append("=").append(packageName).toString();
    }

    public static void loadThemeConfig() {
        // Try-with-resources closes the asset stream; any failure returns and keeps the previous
        // currentTheme.
        try (InputStream in = AppContext.getContext().getAssets().open("theme.xml")) {
            currentTheme = parseThemeXml(in);
        } catch (Exception e) {
            return;
        }
       
    }

    /**
     * Walks the pull events once: the bean is made at START_DOCUMENT and each known tag fills a
     * field, item tags append to previews and unknown tags are ignored. version reads its first
     * three attributes by position, so their order in the file matters. On an exception the part
     * parsed so far is returned.
     */
    private static ThemeBean parseThemeXml(InputStream in) {
        XmlPullParser parser = Xml.newPullParser();
        ThemeBean theme = null;
        try {
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        theme = new ThemeBean();
                        break;

                    case XmlPullParser.START_TAG:
                        if ("themeIcon".equals(parser.getName())) {
                            theme.themeIcon = parser.nextText();
                        } else if ("item".equals(parser.getName())) {
                            theme.previews.add(parser.nextText());
                        } else if ("themePackageName".equals(parser.getName())) {
                            theme.themePackageName = parser.nextText();
                        } else if ("version".equals(parser.getName())) {
                            theme.mVersions.put("themeVersion", parser.getAttributeValue(0));
                            theme.mVersions.put("themeVersionName", parser.getAttributeValue(1));
                            theme.mVersions.put("lockscreenVersion", parser.getAttributeValue(2));
                        } else if ("en".equals(parser.getName())) {
                            theme.themeNames.put("en", parser.nextText());
                        } else if ("cn".equals(parser.getName())) {
                            theme.themeNames.put("cn", parser.nextText());
                        }
                        break;

                    default:
                        break;
                }
                // nextText leaves the parser on the END_TAG, so next moves past the element.
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }
    
    /**
     * When Google Play is among the activities that can view the URL, the intent is pinned to it;
     * otherwise a plain VIEW intent lets the system choose. NEW_TASK is set on both because they
     * start from the application context.
     */
    public static void openInStore(String url) {
        final Intent gpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list = AppContext.getContext().getPackageManager()
                .queryIntentActivities(gpIntent, 0);
        boolean hasGooglePlay = false;
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                final ActivityInfo activity = resolveInfo.activityInfo;
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                gpIntent.setComponent(name);
                gpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(gpIntent);
                hasGooglePlay = true;
                // Stops at the first matching activity.
                break;
            }
        }

        if (!hasGooglePlay) {
            final Intent otherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            otherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(otherIntent);
        }
    }

    public static void deleteLockScreenApk() {
        // Called by DownloadManager before a theme-server URL is downloaded again; only a regular
        // file is deleted.
        File file = new File(AppConfig.flashLockApkPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
    
    /**
     * Returns true only when the channel meta-data value is "youpin"; a missing package yields
     * false.
     */
    public static boolean isYoupinChannel() {
        try {
            ApplicationInfo appInfo = AppContext.getContext().getPackageManager()
                    .getApplicationInfo(AppContext.getContext().getPackageName(), PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("UMENG_CHANNEL");
            if ("youpin".equals(channel)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}
