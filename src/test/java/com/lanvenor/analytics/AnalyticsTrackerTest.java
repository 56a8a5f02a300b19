/*
 * Tests the analytics tracker and its helpers against a local AnalyticsCollector, whose URL is
 * written into the config preference before each test. They cover per-name event counters,
 * correction of stored user info from phone ids that can now be read, and device-key derivation.
 * They also cover logging of a package-added broadcast, exception tracking before the settings
 * load and through the default uncaught-exception handler, and the JsonUtils fallbacks. Logs are
 * read from analytics-logs under the app files dir, and lowLog reads the one ending in .p2.log.
 */
package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanvenor.analytics.userinfo.DeviceIdProvider;
import com.lanvenor.analytics.utils.JsonUtils;
import com.lanvenor.collector.AnalyticsCollector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the manifest's one starts AnalyticsOne before each test sets it up.
@Config(application = Application.class)
public class AnalyticsTrackerTest {
    /**
     * Fixed phone ids fed to the shadow telephony manager; the composed ids asserted below are
     * built from them.
     */
    private static final String IMEI = "356938035643809";
    private static final String IMSI = "460001234567890";

    private Application app;
    private AnalyticsCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the collector pick a free port; its url is stored so that uploads go to it.
        collector = AnalyticsCollector.start(0);
        Preferences.putJson(app, "config", new JSONObject().put("collectorUrl", collector.url()));
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private void readablePhoneIds(String serial) {
        // Granting READ_PHONE_STATE is what separates these cases from
        // withoutReadableIdsTheAppIdStandsIn, where the app id is used instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setDeviceId(IMEI);
        telephony.setSubscriberId(IMSI);
        ShadowBuild.setSerial(serial);
    }

    private static String eventCount(String line) {
        // Event lines are tab separated, and the per-name count is the eleventh field, index 10.
        return line.split("\t")[10];
    }

    @Test
    public void eventsAreCountedPerNameAndRestoredFromTheSettingsBackup() {
        AnalyticsConfig.getInstance(app).idCorrectionEnabled = false;
        DotAnalytics.getInstance(app);
        AnalyticsTracker tracker = AnalyticsTracker.getTracker(app);
        // Waits up to 2000 ms for the tracker's queued messages, so its setup has finished before
        // any line is built.
        tracker.awaitMessages(2000L);

        // E counts 1 and then 2, while F starts its own count at 1.
        assertEquals("1", eventCount(tracker.buildEventLine("E", 1)));
        assertEquals("2", eventCount(tracker.buildEventLine("E", 1)));
        assertEquals("1", eventCount(tracker.buildEventLine("F", 1)));
        // After the eventCount preference is cleared, E still goes on to 3, so the count is
        // recovered from somewhere other than that preference.
        Preferences.putJson(app, "eventCount", null);
        assertEquals("3", eventCount(tracker.buildEventLine("E", 1)));
    }

    @Test
    public void storedUserInfoIsCorrectedWithTheIdsNowReadable() throws Exception {
        // Stored user info with stale ids and empty id lists, which DotAnalytics is expected to
        // rewrite when it starts.
        Preferences.putJson(app, "userInfo", new JSONObject(
                "{\"appId\":\"old\",\"deviceId\":\"old\",\"deftIdList\":{},\"subscriberList\":[]}"));
        readablePhoneIds("SN123");
        DotAnalytics dot = DotAnalytics.getInstance(app);

        assertTrue(dot.getAppId().startsWith(app.getPackageName() + "_"));
        // The device id is serial_IMEI, and the entry under the IMSI key is serial_IMEI_IMSI.
        assertEquals("SN123_" + IMEI, dot.getDeviceId());
        assertEquals("SN123_" + IMEI + "_" + IMSI, dot.getDeftIdList().getString(IMSI));
        // The flag preference records that the user info was changed.
        assertTrue(Preferences.getJson(app, "flag").getBoolean("userInfoChanged"));
    }

    @Test
    public void withoutReadableIdsTheAppIdStandsIn() throws Exception {
        DotAnalytics dot = DotAnalytics.getInstance(app);
        String appId = dot.getAppId();
        assertEquals(appId, dot.getDeviceId());
        // With no readable ids, the id list's key is fifteen zeros, and it also maps to the app
        // id.
        assertEquals(appId, dot.getDeftIdList().getString("000000000000000"));
    }

    @Test
    public void deviceKeyReplacesAnInvalidSerialByTheImeiUuid() {
        // A serial of fifteen zeros is not used; the key takes the name-based UUID of the IMEI
        // bytes with its dashes removed, followed by _IMEI.
        readablePhoneIds("000000000000000");
        String uuid = UUID.nameUUIDFromBytes(IMEI.getBytes()).toString().replace("-", "");
        assertEquals(uuid + "_" + IMEI, new DeviceIdProvider(app).getDeviceId());
        // With a usable serial, the key is serial_IMEI.
        ShadowBuild.setSerial("SN123");
        assertEquals("SN123_" + IMEI, new DeviceIdProvider(app).getDeviceId());
    }

    private String lowLog() throws Exception {
        // Only the first .p2.log file found is read; the result is an empty string while none
        // exists.
        File[] logs = new File(app.getFilesDir(), "analytics-logs").listFiles((d, name) -> name.endsWith(".p2.log"));
        return logs == null || logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aPackageAddedWhileTheAppRunsIsLogged() throws Exception {
        DotAnalytics.getInstance(app);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.zenvivel.flashlockscreen")));
        ShadowLooper.idleMainLooper();

        // Polls for up to 10 s because the line is written off this thread.
        long end = System.currentTimeMillis() + 10000;
        String low = "";
        while (!low.contains("com.zenvivel.flashlockscreen") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            low = lowLog();
        }
        // The expected line holds the action, then 2 and 1.0, the package name and NULL, all
        // separated by tabs.
        assertTrue(low, low.contains(Intent.ACTION_PACKAGE_ADDED + "\t2\t1.0\tcom.zenvivel.flashlockscreen\tNULL"));
    }

    @Test
    public void exceptionsAreTrackedBeforeTheSettingsAreReadAndBeforeACrashGoesOn() throws Exception {
        // An array so that the lambda can hand back the log text it read at crash time.
        String[] lowAtCrash = new String[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                lowAtCrash[0] = lowLog();
            } catch (Exception ignored) {
            }
        });
        try {
            // Context and logging are set up by hand rather than through DotAnalytics.getInstance.
            ContextHolder.getInstance().setContext(app);
            DotAnalytics.configureLogging(app);
            AnalyticsTracker tracker;
            // The tracker's thread waits for the settings while this one holds them.
            synchronized (AnalyticsConfig.class) {
                tracker = AnalyticsTracker.getTracker(app);
                // It is passed 2, yet the field logged after the name reads 3.
                tracker.trackException("EARLY", null, null, 2);
            }
            tracker.awaitMessages(2000L);
            assertTrue(lowLog().contains("EARLY\t3\t"));

            // The default handler now in place is expected to write UNCAUGHT_EXCEPTION to the low
            // log before it passes on to the lambda above, which copies that log.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            // Restores the earlier handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(lowAtCrash[0], lowAtCrash[0].contains("UNCAUGHT_EXCEPTION\t3\t"));
    }

    @Test
    public void jsonUtilsFallBackOnMissingOrUnreadableValues() throws Exception {
        JSONObject json = new JSONObject("{\"n\":\"abc\",\"b\":\"maybe\",\"i\":7}");
        assertEquals(5, JsonUtils.getIntOrDefault(null, "i", 5));
        assertEquals(5, JsonUtils.getIntOrDefault(json, "missing", 5));
        // A non-numeric string gives the default instead of throwing; the long reader behaves the
        // same way.
        assertEquals(5, JsonUtils.getIntOrDefault(json, "n", 5));
        assertEquals(7L, JsonUtils.getLongOrDefault(json, "i", 9L));
        assertEquals(9L, JsonUtils.getLongOrDefault(json, "n", 9L));
        assertNull(JsonUtils.getStringOrNull(json, "missing"));
        // A number reads back as its string form.
        assertEquals("7", JsonUtils.getStringOrNull(json, "i"));
        // "maybe" is not a boolean value, so the result is false.
        assertFalse(JsonUtils.getBooleanOrFalse(json, "b"));
        // putValue on null returns a new object holding the pair.
        assertEquals(1, JsonUtils.putValue(null, "k", 1).getInt("k"));
        assertNull(JsonUtils.jsonToString(null));

        JSONObject pairs = new JSONObject();
        // Pairs whose value is empty or null are skipped.
        JsonUtils.putNonEmpty(pairs, "a", "1", "b", "", "c", null);
        // With an odd number of arguments nothing is added, not even the first pair.
        JsonUtils.putNonEmpty(pairs, "odd", "count", "left");
        assertEquals("{\"a\":\"1\"}", pairs.toString());
    }
}
