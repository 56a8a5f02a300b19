/*
 * Turns package added, replaced and removed broadcasts into analytics events at priority 2, with
 * the broadcast action as event name and the package name as body.
 */
package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tracks packages added, replaced and removed on the device
 */
public final class PackageMonitor extends BroadcastReceiver {
    public static final IntentFilter INTENT_FILTER = new IntentFilter();

    static {
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_ADDED);
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_REPLACED);
        INTENT_FILTER.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // These broadcasts carry a package: URI, so a filter without this scheme would not match
        // them.
        INTENT_FILTER.addDataScheme("package");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without data gives a null body.
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        AnalyticsTracker.getTracker(context).trackEventWithBody(intent.getAction(), packageName, 2);
    }
}
