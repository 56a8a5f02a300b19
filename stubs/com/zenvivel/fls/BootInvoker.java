// A plain stand-in for the service com.zenvivel.fls.BootInvoker of the lock-screen app
// com.zenvivel.flashlockscreen (another app, not rebuilt): on invoke_type "theme" it makes
// theme_pkg the theme in use (theme_default: its default theme) and broadcasts
// com.zenvivel.theme.changed.
package com.zenvivel.fls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

public class BootInvoker extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "theme".equals(intent.getStringExtra("invoke_type"))) {
            String themePackage = intent.getStringExtra("theme_pkg");
            if (intent.getBooleanExtra("theme_default", false)) {
                LockScreenProvider.state(this).edit().remove("used_theme").apply();
                sendBroadcast(new Intent("com.zenvivel.theme.changed"));
            } else if (!TextUtils.isEmpty(themePackage)) {
                LockScreenProvider.state(this).edit().putString("used_theme", themePackage).apply();
                sendBroadcast(new Intent("com.zenvivel.theme.changed"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
