package com.ralrotro.beautify.center.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenvivel.util.AppContext;

import java.util.List;

/**
 * Opens a store detail page.
 * Prefers the native Google Play app if it handles the link; falls back to the
 * Play Store URL in a browser otherwise.
 */
public final class StoreLauncher {

    /**
     * Opens a store page.
     *
     * @param storeUri parsed as the URI for the Play Store app; its id is appended
     *                 to the web fallback URL
     */
    public static void openStoreLink(String storeUri) {
        // storeUri is a store URI such as "market://details?id=<package>"; the fallback URL takes
        // its id, or storeUri itself when it has none.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        List<ResolveInfo> resolveInfos = AppContext.getContext().getPackageManager()
                .queryIntentActivities(intent, 0);

        // Try to launch the native Play Store app directly
        boolean launched = false;
        for (ResolveInfo info : resolveInfos) {
            // Only the Play Store package is accepted; other handlers of the intent are ignored.
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                intent.setComponent(new ComponentName(
                        info.activityInfo.applicationInfo.packageName,
                        info.activityInfo.name));
                // NEW_TASK is required because the application context, not an activity, starts
                // the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
                launched = true;
                break;
            }
        }
        // Fallback: open the Play Store URL in a browser if Play Store is absent
        if (!launched) {
            // If no browser can handle this intent, startActivity throws
            // ActivityNotFoundException, which is not caught here.
            String id = Uri.parse(storeUri).getQueryParameter("id");
            Intent fallback = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + (id != null ? id : storeUri)));
            fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(fallback);
        }
    }
}
