/*
 * Passes each received broadcast on to ThemeChangeMonitor's current listener and ignores it when
 * no listener is set.
 */
package com.elbelix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ThemeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ThemeChangeMonitor.listener != null) {
            ThemeChangeMonitor.listener.onThemeChanged();
        }
    }
}
