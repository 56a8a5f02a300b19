/*
 * Exercises DownloadManager's handling of lock-server URLs and its cancelAll. Each test starts
 * with an empty static handlers map. tearDown resets AppConfig.isChina, counts down the latch
 * handed to the local HTTP server and stops that server. Outside the isChina mode, a lock-server
 * URL only updates ThemeProvider.lastRequestTime and registers no handler. In that mode, an
 * existing file at the target path is deleted and a handler stays registered until cancel. The
 * last test starts two downloads against the local server and cancels them together.
 */
package com.elbelix.utils;

import static com.ralrotro.beautify.center.CenterTestHelper.*;
import static org.junit.Assert.*;

import com.elbelix.config.AppConfig;
import com.elbelix.download.DownloadCallback;
import com.elbelix.provider.ThemeProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock-server branch of download and cancelAll. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String LOCK_SERVER = "http://theme.lockserver.example:16070/getLockScreenNew?";
    /**
     * Passed to serve with the response body; tearDown counts it down so nothing on the server
     * side keeps waiting on it after a test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Incremented by each callback's onCancelled; the cancelAll test expects one per download.
     */
    private int cancelled;

    @Before
    public void setUp() {
        // handlers is static and shared across tests, so entries left by another test would break
        // the size and containsKey checks.
        DownloadManager.handlers.clear();
    }

    @After
    public void tearDown() {
        // Static flag; reset so a test that sets it does not carry into the next one.
        AppConfig.isChina = false;
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private DownloadCallback callback(String url) {
        return new DownloadCallback(url) {
            @Override
            public void onCancelled() {
                // The base onCancelled still runs before the count goes up.
                super.onCancelled();
                cancelled++;
            }
        };
    }

    @Test
    public void lockServerLinkOutsideChinaIsAskedForNotDownloaded() {
        String url = LOCK_SERVER + "publishType=googleplay&packageName=p";
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fls.apk");
        // Taken before the call, so a lastRequestTime at or after it shows the request came from
        // this download call.
        long before = System.currentTimeMillis();
        DownloadManager.getInstance().download(url, target.getPath(), true, false, callback(url));
        assertTrue(ThemeProvider.lastRequestTime >= before);
        assertFalse(DownloadManager.handlers.containsKey(url));
    }

    @Test
    public void lockServerApkInChinaReplacesTheOldOne() throws Exception {
        AppConfig.isChina = true;
        File old = new File(AppConfig.flashLockApkPath);
        old.getParentFile().mkdirs();
        old.createNewFile();
        String url = LOCK_SERVER + "publishType=china&packageName=p";
        DownloadManager.getInstance().download(url, old.getPath(), true, false, callback(url));
        // The existing file at the target path is expected to be gone before the new download
        // starts.
        assertFalse(old.exists());
        assertTrue(DownloadManager.handlers.containsKey(url));
        DownloadManager.getInstance().cancel(url);
        assertFalse(DownloadManager.handlers.containsKey(url));
    }

    @Test
    public void cancelAllCancelsEveryDownload() throws Exception {
        server = serve("x".getBytes(), gate);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : new String[] {"a", "b"}) {
            DownloadManager.getInstance().download(url(server, "/" + name), new File(dir, name).getPath(), true, false,
                    callback(url(server, "/" + name)));
        }
        // Two distinct URLs give two handler entries.
        assertEquals(2, DownloadManager.handlers.size());
        DownloadManager.cancelAll();
        assertEquals(2, cancelled);
        assertTrue(DownloadManager.handlers.isEmpty());
    }
}
