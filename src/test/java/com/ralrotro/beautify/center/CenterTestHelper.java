package com.ralrotro.beautify.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenvivel.prefs.PrefsCache;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the beauty center tests. */
public final class CenterTestHelper {

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            // The sleep lets background threads finish work that the looper then runs.
            Thread.sleep(5);
        }
    }

    /** PrefsCache keeps its values in a static map, which outlives each test's preferences. */
    public static void clearPrefsCache() throws Exception {
        // The field is private and static, so after setAccessible, get(null) reads it.
        Field cache = PrefsCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The home screen as BeautyCenterActivity opens it, with its tabs built. */
    public static ActivityController<BTCMainActivity> startHome() throws Exception {
        // Tabs saved by an earlier test would otherwise load instead of the defaults.
        clearPrefsCache();
        ActivityController<BTCMainActivity> controller = Robolectric.buildActivity(BTCMainActivity.class).setup();
        final BTCMainActivity activity = controller.get();
        activity.initViews();
        // The tab named here is the one the home URL opens with.
        activity.initWithAppName("lockscreenTheme");
        // The web fragment is attached only after the looper runs.
        waitFor(() -> activity.webFragment != null);
        return controller;
    }

    /** A server of the test's own on 127.0.0.1 answering body; when gate is given, only once it opens. */
    public static HttpServer serve(final byte[] body, final CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gate != null) {
                    // Holding the reply lets a test check state while the request is still open.
                    gate.await();
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Closing without a reply makes the client see a failed request.
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The item view at index of a grid of span columns. */
    public static View gridItem(RecyclerView recyclerView, int index, int span) {
        ViewGroup rows = (ViewGroup) recyclerView.getChildAt(0);
        // The row is index / span and the column is index % span: index 5 with a span of 3 is row
        // 1, column 2.
        return ((ViewGroup) rows.getChildAt(index / span)).getChildAt(index % span);
    }

    public static int gridCount(RecyclerView recyclerView) {
        ViewGroup rows = (ViewGroup) recyclerView.getChildAt(0);
        int count = 0;
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Space views pad the last row and are not items.
                count += row.getChildAt(c) instanceof Space ? 0 : 1;
            }
        }
        return count;
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks, so the
     * tests that set wallpapers keep the image here instead.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        public static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            wallpaper = data.readAllBytes();
            return 1;
        }
    }
}
