/*
 * Drives the AnalyticsOne facade end to end under Robolectric, with a local AnalyticsCollector
 * whose URL is stored in the config preference before each test. Calls such as capture, identify,
 * pageResume and sessionPause are expected to show up as tab-separated lines in the p1 or p2 logs
 * in analytics-logs. logs and awaitLog read those lines back, polling because the writes happen
 * off the test thread. Other tests cover a rolled p1 archive reaching the collector, automatic
 * activity tracking, the JavaScript bridge and log levels. The rest cover crash capture that still
 * hands the throwable to the earlier handler, and the Utils helpers.
 */
package com.lanvenor.analyticsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.lanvenor.analytics.AnalyticsConfig;
import com.lanvenor.analytics.Preferences;
import com.lanvenor.collector.AnalyticsCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the manifest's one starts AnalyticsOne before each test sets it up.
@Config(application = Application.class)
public class AnalyticsOneTest {
    private Application app;
    private AnalyticsCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = AnalyticsCollector.start(0);
        Preferences.putJson(app, "config", new JSONObject().put("collectorUrl", collector.url()));
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /** Text of every file of analytics-logs whose name ends with suffix. */
    static String logs(Application app, String suffix) throws Exception {
        StringBuilder text = new StringBuilder();
        // When analytics-logs does not exist yet, the result is an empty string.
        File[] files = new File(app.getFilesDir(), "analytics-logs").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(suffix)) {
                // Files are appended in listFiles order, which is unspecified, so callers only
                // check with contains.
                text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** Waits up to 10 s for a log of that suffix to hold the text. */
    static String awaitLog(Application app, String suffix, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String found = logs(app, suffix);
        // Rereads every 50 ms; after 10 s it returns whatever text exists, so the caller's
        // assertion message shows it.
        while (!found.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found = logs(app, suffix);
        }
        return found;
    }

    @Test
    public void getInstanceAnswersTheDotIds() {
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        assertTrue(analytics.getAppId().startsWith(app.getPackageName() + "_"));
        assertNotNull(analytics.getDeviceId());
        // Exactly one deft id entry is expected.
        assertEquals(1, analytics.getDeftIdList().length());
        // A second call returns an equal instance.
        assertEquals(analytics, AnalyticsOne.getInstance(app));
    }

    @Test
    public void captureReachesTheCollectorThroughARolledArchive() throws Exception {
        // A zero bulk size lets the first rolled p1 log be archived and sent right away.
        AnalyticsConfig.getInstance(app).p1BulkSize = 0;
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        analytics.capture("NativeAds_view", Collections.singletonMap("slot", "dialog"));

        byte[] gz = collector.await(".p1.gz", 10000);
        assertNotNull(gz);
        TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
        TarArchiveEntry entry = tar.getNextTarEntry();
        // The entry name is analytics_ followed by year, month and day parts, a trailing number
        // and .p1.log.
        assertTrue(entry.getName(), entry.getName().matches("analytics_\\d{4}_\\d\\d_\\d\\d_\\d+\\.p1\\.log"));
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        IOUtils.copy(tar, line);
        String text = line.toString("UTF-8");
        // A captured line has 2 after the event name and carries the properties as JSON.
        assertTrue(text, text.contains("NativeAds_view\t2\t") && text.contains("\"slot\":\"dialog\""));
    }

    @Test
    public void payloadsBecomeDotLinesAndEmptyIdsOrActivitiesThrow() throws Exception {
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        analytics.identify("user-7");
        analytics.capture("theme_lockscreen_install");
        analytics.pageResume(activity, "ThemeMain");
        analytics.sessionPause(activity);

        // identify and capture lines land in the p1 log, and page and session events land in the
        // p2 log.
        String middle = awaitLog(app, ".p1.log", "theme_lockscreen_install");
        assertTrue(middle, middle.contains("IDENTIFY\t2\t1.0\tuser-7\tNULL"));
        String low = awaitLog(app, ".p2.log", "PAGE_PAUSE");
        assertTrue(low, low.contains("PAGE_RESUME\t2\t1.0\tNULL\t{") && low.contains("\"pagename\":\"ThemeMain\""));
        // Each call gets bad input (a blank name, a null id or a null activity) and must throw
        // IllegalArgumentException; fail runs only if the call returns normally.
        for (Runnable call : new Runnable[] {
                () -> analytics.capture(" \t"), () -> analytics.identify(null),
                () -> analytics.pagePause(null, "ThemeMain"), () -> analytics.sessionResume(null)}) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void autoTrackingTurnsResumeAndPauseIntoPayloadsUntilTurnedOff() throws Exception {
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        analytics.enableAutoTracking(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // A null activity is accepted here without throwing while auto tracking is on.
        analytics.pageResume(null, "ignored while auto tracking");
        controller.pause();
        String low = awaitLog(app, ".p2.log", "PAGE_PAUSE");
        // Automatically tracked pages are named after the activity's simple class name, here
        // Activity.
        assertTrue(low, low.contains("\"pagename\":\"Activity\""));

        analytics.enableAutoTracking(false);
        controller.resume();
        analytics.pageResume(controller.get(), "manual");
        low = awaitLog(app, ".p2.log", "manual");
        // Three PAGE_RESUME lines in total; split gives one more piece than there are matches,
        // hence the minus one.
        assertEquals(low, 3, low.split("PAGE_RESUME").length - 1);
    }

    @Test
    public void pagesCaptureThroughTheJavascriptBridge() throws Exception {
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        WebView webView = new WebView(app);
        analytics.registerJSInterface(webView);
        // Registering turns on JavaScript and adds the bridge under the name AnalyticsOne.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("AnalyticsOne");

        bridge.capture("NativeAds_click", "{\"pos\":3}");
        bridge.showToast("hello");
        // The toast is shown through the main looper, so the looper has to run before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        String middle = awaitLog(app, ".p1.log", "NativeAds_click");
        assertTrue(middle, middle.contains("{\"pos\":3}"));
    }

    private static boolean loggedPayload() {
        // Payload creation is logged under the AnalyticsOne.Utils tag with the prefix Created
        // payload.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsOne.Utils")) {
            if (item.msg.startsWith("Created payload")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logLevelNoneSilencesTheDebugLog() {
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        analytics.setLogLevel(AnalyticsOne.LogLevel.NONE);
        // Cleared after the level change, so only the log lines from the next capture are counted.
        ShadowLog.clear();
        analytics.capture("quiet");
        assertFalse(loggedPayload());
        analytics.setLogLevel(AnalyticsOne.LogLevel.INFO);
        analytics.capture("loud");
        assertTrue(loggedPayload());
    }

    @Test
    public void crashesAreCapturedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // Installed before getInstance; assertSame below shows AnalyticsOne's handler passes the
        // same throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            AnalyticsOne.getInstance(app);
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            // The crash is written to the p2 log as UNCAUGHT_EXCEPTION with the throwable's text,
            // and to the p1 log as AnalyticsOneException.
            assertTrue(awaitLog(app, ".p2.log", "UNCAUGHT_EXCEPTION").contains("java.lang.RuntimeException: boom"));
            assertTrue(awaitLog(app, ".p1.log", "AnalyticsOneException").contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void utilsEmptinessAndStringMaps() throws Exception {
        // Whitespace-only text counts as empty, while text with any other character does not.
        assertTrue(Utils.isEmpty((CharSequence) " \t\n"));
        assertTrue(Utils.isEmpty((CharSequence) null));
        assertFalse(Utils.isEmpty((CharSequence) " a "));
        assertTrue(Utils.isEmpty(new ArrayList<String>()));
        assertTrue(Utils.isEmpty((Map<?, ?>) null));
        assertFalse(Utils.isEmpty(Collections.singletonMap("a", "b")));
        assertNull(Utils.toStringMap(null));
        // Nested objects become their JSON text, and numbers become their string form.
        Map<String, String> map = Utils.toStringMap(new JSONObject("{\"n\":1,\"o\":{\"x\":true},\"s\":\"t\"}"));
        assertEquals("1", map.get("n"));
        assertEquals("{\"x\":true}", map.get("o"));
        assertEquals("t", map.get("s"));
    }
}
