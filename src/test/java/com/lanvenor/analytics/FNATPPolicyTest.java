/*
 * Checks how the p0, p1 and p2 priority logs roll into archives and reach the local collector.
 * Each test changes fields of the shared AnalyticsConfig before DotAnalytics starts, then writes
 * through LogWriter on the test thread. files lists logs in analytics-logs by suffix, and untar
 * unpacks a gzipped tar upload into the joined text of its entries. Tests cover size-based p2
 * rollover, bulk sizes that hold archives back, consecutive p0 uploads and time-based rolling.
 * They also cover a growing p1 log that must not block its writer, archiving into a missing
 * directory and filtering files by priority.
 */
package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvenor.analytics.utils.ArchiveUtils;
import com.lanvenor.analytics.utils.LogWriter;
import com.lanvenor.collector.AnalyticsCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rolls of the priority logs, driven through the shipped logging settings on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
// A plain Application: the manifest's one starts AnalyticsOne before each test sets it up.
@Config(application = Application.class)
public class FNATPPolicyTest {
    private static final String LINE = "a line of the analytics log that is longer than the p0/p1 limit";

    private Application app;
    private AnalyticsCollector collector;
    private AnalyticsConfig cfg;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = AnalyticsCollector.start(0);
        Preferences.putJson(app, "config", new JSONObject().put("collectorUrl", collector.url()));
        // Tests change fields of this instance before DotAnalytics.getInstance, so the settings
        // are in place when it starts.
        cfg = AnalyticsConfig.getInstance(app);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private List<File> files(String suffix) {
        List<File> found = new ArrayList<File>();
        File[] all = new File(app.getFilesDir(), "analytics-logs").listFiles();
        // listFiles gives null when the directory is missing, which is treated as no files.
        for (File f : all == null ? new File[0] : all) {
            if (f.getName().endsWith(suffix)) {
                found.add(f);
            }
        }
        return found;
    }

    private static String untar(byte[] gz) throws Exception {
        TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(gz)));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Each entry is copied into the same buffer, so the result joins the text of all entries.
        while (tar.getNextTarEntry() != null) {
            IOUtils.copy(tar, text);
        }
        return text.toString("UTF-8");
    }

    @Test
    public void middleLogsRollAtOnceAndWaitForTheBulkThatALowRollChecksToo() throws Exception {
        // 100 bytes, so a p2 file rolls after about two lines of roughly 65 characters.
        cfg.p2RolloverSize = 100;
        DotAnalytics.getInstance(app);

        new LogWriter(1).log("first " + LINE);
        // One long p1 line already gives two p1 logs, and no archive appears yet.
        assertEquals(2, files(".p1.log").size());
        assertEquals(0, files(".p1.gz").size());

        for (int i = 0; i < 20; i++) {
            new LogWriter(2).log(i + " " + LINE);
        }
        List<File> p2Logs = files(".p2.log");
        assertEquals(4, p2Logs.size());
        for (File f : p2Logs) {
            // Every p2 file except the one ending in _3 reached the rollover size; that one is
            // still growing.
            if (!f.getName().endsWith("_3.p2.log")) {
                assertTrue(f.getName() + " " + f.length(), f.length() >= cfg.p2RolloverSize);
            }
        }
        assertEquals(2, files(".p1.log").size());
        assertEquals(0, files(".p1.gz").size() + files(".p2.gz").size());

        // A zero bulk size lets the next p2 rolls archive and upload, and the p1 log that was
        // waiting is expected to be sent with them.
        cfg.p2BulkSize = 0;
        for (int i = 20; i < 36; i++) {
            new LogWriter(2).log(i + " " + LINE);
        }
        byte[] middle = collector.await(".p1.gz", 10000);
        assertNotNull(middle);
        // The p1 archive holds the very first line, written before any bulk size was reached.
        assertTrue(untar(middle).contains("first " + LINE + "\n"));
        byte[] low = collector.await(".p2.gz", 10000);
        assertNotNull(low);
        assertTrue(untar(low).contains("29 " + LINE + "\n"));
        // No p1 logs remain once they have been archived.
        assertEquals(0, files(".p1.log").size());
    }

    /** The p0 uploads' texts in the order received, once one holds text and the last is sent. */
    private String p0Uploads(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String all = "";
        // Ends once the text is found and no .p0.gz file is left locally, or after 10 s.
        while ((!all.contains(text) || !files(".p0.gz").isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            all = "";
            // Rebuilt from every received upload each time, in the collector's arrival order.
            for (Map.Entry<String, byte[]> upload : collector.received()) {
                all += upload.getKey().endsWith(".p0.gz") ? untar(upload.getValue()) : "";
            }
        }
        return all;
    }

    @Test
    public void twoP0ArchivesOfOneHourBothReachTheCollectorAtItsPath() throws Exception {
        DotAnalytics.getInstance(app);
        new LogWriter(0).log("first " + LINE);
        assertTrue(p0Uploads("first ").contains("first "));
        new LogWriter(0).log("second " + LINE);
        String all = p0Uploads("second ");
        // Both archives arrived, in the order they were written.
        assertTrue(all, all.contains("first ") && all.indexOf("first ") < all.indexOf("second "));

        // A path other than the upload one is expected to answer 404.
        HttpURLConnection other = (HttpURLConnection) new URL(collector.url().replace("/upload", "/other")).openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.getOutputStream().close();
        assertEquals(404, other.getResponseCode());
    }

    @Test
    public void elapsedLogsAreArchivedAtTheNextRoll() throws Exception {
        // Zero interval and delay make a just-written log count as elapsed at once.
        cfg.elapseInterval = 0;
        cfg.elapseDelayMax = 0;
        DotAnalytics.getInstance(app);

        new LogWriter(1).log(LINE);

        byte[] gz = collector.await(".p1.gz", 10000);
        assertNotNull(gz);
        assertTrue(untar(gz).contains(LINE));
    }

    @Test
    public void aMiddleLogUnderItsRolloverSizeGrowsWithoutBlockingTheWriter() throws Exception {
        // 1000 bytes is more than three lines, so no roll happens and one file remains.
        cfg.p1RolloverSize = 1000;
        DotAnalytics.getInstance(app);
        // Writes on a separate daemon thread, so a blocked writer fails the test through the join
        // timeout instead of hanging it.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                new LogWriter(1).log(i + " " + LINE);
            }
        });
        writer.setDaemon(true);
        writer.start();
        writer.join(10000);
        assertFalse(writer.isAlive());
        assertEquals(1, files(".p1.log").size());
    }

    @Test
    public void anArchiveThatCannotBeCreatedKeepsItsLogs() throws Exception {
        File log = new File(app.getFilesDir(), "a_1.p1.log");
        assertTrue(log.createNewFile());
        // The target's parent directory does not exist, so no tar can be made, and the log must
        // still be there.
        ArchiveUtils.archive(Arrays.asList(log), new File(app.getFilesDir(), "missing/a.p1.tar"));
        assertTrue(log.exists());
    }

    @Test
    public void getFilesKeepsOnlyThatPriorityLogs() {
        List<File> files = Arrays.asList(new File("a_1.p1.log"), new File("a_1.p2.log"),
                new File("a_1.p1.gz"), new File("a1.p1.log"), new File("dir_x/b_2.p1.log"));
        // Kept are index 0 and the nested dir_x priority-1 log; dropped are the p2 log, the .gz
        // file and a1.p1.log, whose name has no underscore.
        assertEquals(Arrays.asList(files.get(0), files.get(4)), new FNATPPolicy<Object>().getFiles(files, 1));
    }
}
