/*
 * Tests the theme center page against twelve small theme zips, each holding one empty entry, that
 * are created before every test. It covers loading the list in parts as it scrolls, the close
 * button cancelling downloads, applying a row through the lock-screen app's service and the
 * theme-changed broadcast, and closing the web holder. Helpers such as clearPrefsCache, serve,
 * url, waitFor and startedClass come from CenterTestHelper.
 */
package com.elbelix.page;

import static com.ralrotro.beautify.center.CenterTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeChangeMonitor;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.sun.net.httpserver.HttpServer;
import com.zenvivel.fls.BootInvoker;
import com.zenvivel.fls.LockScreenProvider;
import com.zenvivel.theme.ThemeConstants;
import com.zenvivel.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThemeCenterTest {
    private ThemeCenter center;

    @Before
    public void setUp() throws Exception {
        clearPrefsCache();
        // The zip folder is wiped and refilled each time, so every test sees exactly twelve themes
        // named theme.t0.iDoZ to theme.t11.iDoZ.
        File zips = new File(ThemeConstants.THEME_ZIP_PATH);
        FileHelper.deleteFile(zips);
        zips.mkdirs();
        for (int i = 0; i < 12; i++) {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zips, "theme.t" + i + ".iDoZ")));
            zip.putNextEntry(new ZipEntry("readme"));
            zip.close();
        }
        // setup() takes the page through resume and makes it visible, so its first part of the
        // list is already loaded.
        center = Robolectric.buildActivity(ThemeCenter.class).setup().get();
    }

    private ViewGroup list() {
        return (ViewGroup) center.findViewById(R.id.theme_center_list);
    }

    @Test
    public void closeCancelsEveryDownloadAndFinishes() throws Exception {
        // The gate is handed to serve and released in the finally block, so whatever the server
        // holds back on it is let go before the server stops.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = serve(new byte[10], gate);
        try {
            String url = url(server, "/a.apk");
            DownloadManager.getInstance().download(url, new File(center.getFilesDir(), "a.apk").getPath(),
                    false, false, new com.elbelix.download.DownloadCallback(url));
            // The running download is listed in DownloadManager.handlers under its url; closing
            // the page has to remove that entry, and waitFor polls because the removal is not done
            // by the time performClick returns.
            assertTrue(DownloadManager.handlers.containsKey(url));
            center.findViewById(R.id.theme_center_close).performClick();
            waitFor(() -> !DownloadManager.handlers.containsKey(url));
            assertTrue(center.isFinishing());
        } finally {
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void theNextPartFollowsWhileTheListIsShorterThanTheViewOrScrolledToItsBottom() throws Exception {
        // The activity must be exported in the manifest so that other apps are able to start it.
        ComponentName name = new ComponentName(center, ThemeCenter.class);
        assertTrue(center.getPackageManager().getActivityInfo(name, 0).exported);
        ShadowLooper.idleMainLooper();
        // Laid out in an 800 dp high window, the list is shorter than the view, so idling keeps
        // loading parts until all 13 rows are in.
        assertEquals(13, list().getChildCount());

        // A page that is only created and never laid out holds just the first 10 rows.
        center = Robolectric.buildActivity(ThemeCenter.class).create().get();
        assertEquals(10, list().getChildCount());
        // Laid out at 200 by 20 pixels, the view is far shorter than its content, so scrolling to
        // 100000 is clamped to the bottom, which brings in the remaining rows.
        center.scrollView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        center.scrollView.layout(0, 0, 200, 20);
        center.scrollView.scrollTo(0, 100000);
        assertEquals(13, list().getChildCount());
    }

    @Test
    public void applyingARowWaitsForTheChangeThenRunsTheSteps() throws Exception {
        // Without the lock-screen app installed, tapping a row opens the download dialog instead
        // of applying the theme, and no loading dialog appears.
        list().getChildAt(1).performClick();
        assertEquals(BTCDialogDownloadActivity.class.getName(), startedClass(center));
        assertFalse(center.loadingDialog.isShowing());

        // Registers the lock-screen provider and installs the package parsed from the built apk,
        // so the second tap applies the theme.
        Robolectric.setupContentProvider(LockScreenProvider.class, "com.zenvivel.flashlockscreen");
        PackageManager pm = center.getPackageManager();
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo("target/flashlockscreen.apk", 0));
        String pkg = ((BTCLocalBean) list().getChildAt(1).getTag()).themePackageName;
        list().getChildAt(1).performClick();
        assertTrue(center.loadingDialog.isShowing());
        // Applying starts BootInvoker with the row's theme package in theme_pkg, and the loading
        // dialog stays up until the change is handled.
        Intent invoke = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zenvivel.fls.BootInvoker", invoke.getComponent().getClassName());
        assertEquals(pkg, invoke.getStringExtra("theme_pkg"));

        // The service runs without the controller's idle: the loading animation repeats until the
        // dialog closes, so the looper only comes to rest once the change has been handled.
        BootInvoker lockScreenApp = Robolectric.buildService(BootInvoker.class, invoke).get();
        lockScreenApp.onCreate();
        lockScreenApp.onStartCommand(invoke, 0, 1);
        // Handling the change opens the ad dialog and then the beauty center in that order, closes
        // the loading dialog and clears the monitor's listener.
        ShadowLooper.idleMainLooper();
        assertEquals(BTCAdvertisementDialogActivity.class.getName(), startedClass(center));
        assertEquals(BeautyCenterActivity.class.getName(), startedClass(center));
        assertFalse(center.loadingDialog.isShowing());
        assertNull(ThemeChangeMonitor.listener);
        // Only the row of the applied package is selected and shown in the title colour, while the
        // others keep the normal text colour; the list is also scrolled back to the top.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            assertEquals(pkg.equals(((BTCLocalBean) row.getTag()).themePackageName), row.isSelected());
            assertEquals(center.getResources().getColor(row.isSelected() ? R.color.theme_top_title_bg : R.color.theme_text),
                    ((TextView) row).getCurrentTextColor());
        }
        assertEquals(0, center.scrollView.getScrollY());
    }

    @Test
    public void aThemeChangedDirectlyClosesTheCenter() {
        // A listener made with true answers a theme-changed broadcast by finishing the center
        // without opening anything else; registering the monitor makes it receive that action.
        ThemeChangeMonitor.setListener(new ThemeCenter.ThemeAppliedListener(true));
        ThemeChangeMonitor.register();
        center.sendBroadcast(new Intent("com.zenvivel.theme.changed"));
        ShadowLooper.idleMainLooper();
        assertTrue(center.isFinishing());
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void webHolderCloseClosesThePage() {
        // The page is closed through script in the web view; the test only checks the last url
        // loaded into the web view's shadow.
        center.findViewById(R.id.theme_center_web_close).performClick();
        assertEquals("javascript:window.close()", shadowOf(center.webView).getLastLoadedUrl());
    }
}
