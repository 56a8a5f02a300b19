/*
 * Registers a ThemeChangeReceiver for the theme-changed broadcast and unregisters it automatically
 * after 10 seconds through a delayed Handler message. The receiver calls the static listener, and
 * unregister clears both the receiver and the listener. All state is static, so there is at most
 * one registration at a time.
 */
package com.elbelix.utils;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.zenvivel.util.AppContext;

/**
 * Listens for the theme-changed broadcast and forwards it to the listener.
 */
public final class ThemeChangeMonitor {

    private static BroadcastReceiver receiver;
    public static ThemeChangeListener listener;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that initialises
     * this class; message 0 is the timeout that unregisters.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                unregister();
            }
        }
    };

    /**
     * No-op when already registered, so the 10-second window is not extended by repeated calls.
     */
    public static void register() {
        if (receiver == null) {
            receiver = new ThemeChangeReceiver();
            IntentFilter filter = new IntentFilter("com.zenvivel.theme.changed");
            AppContext.getContext().registerReceiver(receiver, filter);
            // Drops any pending timeout before scheduling a fresh one.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 10000); // Timeout is 10 seconds
        }
    }

    /**
     * Does nothing when not registered; otherwise it also cancels the pending timeout and clears
     * the listener, so a caller must set the listener again for the next registration.
     */
    public static void unregister() {
        if (receiver != null) {
            handler.removeMessages(0);
            AppContext.getContext().unregisterReceiver(receiver);
            receiver = null;
            listener = null;
        }
    }

    /**
     * The listener is kept until unregister runs, either by a call or through the timeout.
     */
    public static void setListener(ThemeChangeListener listener) {
        ThemeChangeMonitor.listener = listener;
    }

    public static interface ThemeChangeListener {
        void onThemeChanged();
    }
}
