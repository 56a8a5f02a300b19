package com.lanvenor.analyticsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lanvenor.analytics.AnalyticsConfig;
import com.lanvenor.analytics.Preferences;
import com.lanvenor.collector.AnalyticsCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
        File[] files = new File(app.getFilesDir(), "analytics-logs").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(suffix)) {
                text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** Waits up to 5 s for a log of that suffix to hold the text. */
    static String awaitLog(Application app, String suffix, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String found = logs(app, suffix);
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
        assertEquals(1, analytics.getDeftIdList().length());
        assertEquals(analytics, AnalyticsOne.getInstance(app));
    }

    @Test
    public void captureReachesTheCollectorThroughARolledArchive() throws Exception {
        AnalyticsConfig.getInstance(app).p1BulkSize = 0;
        AnalyticsOne analytics = AnalyticsOne.getInstance(app);
        analytics.capture("NativeAds_view", Collections.singletonMap("slot", "dialog"));

        byte[] gz = collector.await(".p1.gz", 10000);
        assertNotNull(gz);
        TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
        TarArchiveEntry entry = tar.getNextTarEntry();
        assertTrue(entry.getName(), entry.getName().matches("analytics_\\d{4}_\\d\\d_\\d\\d_\\d+\\.p1\\.log"));
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        IOUtils.copy(tar, line);
        String text = line.toString("UTF-8");
        assertTrue(text, text.contains("NativeAds_view\t2\t") && text.contains("\"slot\":\"dialog\""));
    }
}
