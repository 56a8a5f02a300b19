/*
 * Calls BTCJSInterface methods directly, as the page's script would, on the interface object
 * registered on the home activity's WebView. Each test checks what the page or user would see:
 * javascript: URLs loaded back into the WebView with status callbacks, and files written to the
 * theme and wallpaper folders. It also checks started activities and services, and changes to the
 * activity's bars and window. Downloads are served by a local HttpServer from CenterTestHelper,
 * and waitFor polls until the last loaded URL reports the result. setUp clears static state that
 * outlives a test (isSecondView, downloadId and DownloadManager.handlers) before starting the home
 * activity.
 */
package com.ralrotro.beautify.center.manager;

import static com.ralrotro.beautify.center.CenterTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.elbelix.utils.DownloadManager;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.CenterTestHelper;
import com.ralrotro.beautify.center.R;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.util.PathConfig;
import com.sun.net.httpserver.HttpServer;
import com.zenvivel.fls.BootInvoker;
import com.zenvivel.fls.LockScreenProvider;
import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.theme.ThemeConstants;

import java.io.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Every @JavascriptInterface method as the page calls it on the home screen's web tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CenterTestHelper.WallpaperShadow.class)
public class BTCJSInterfaceTest {
    /**
     * Type string the page passes for lock-screen themes; the wallpaper and advert_app types are
     * written inline.
     */
    private static final String THEME = "ralrotro_lockscreenTheme";
    private BTCApplication app;
    private BTCMainActivity activity;
    private WebView webView;
    private BTCJSInterface js;
    private HttpServer server;
    /**
     * tearDown counts it down once in every test, before stopping the server, so nothing is left
     * waiting on it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = (BTCApplication) RuntimeEnvironment.getApplication();
        BTCJSInterface.isSecondView = false;
        BTCDialogDownloadActivity.downloadId = -1;
        DownloadManager.handlers.clear();
        activity = startHome().get();
        webView = activity.webFragment.getWebView();
        js = (BTCJSInterface) shadowOf(webView).getJavascriptInterface("BTCJSInterface");
    }

    @After
    public void tearDown() {
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Idles the main looper first because the interface posts its loadUrl calls there; without
     * idling the previous URL is returned, as the bridge-thread check near the end shows.
     */
    private String lastUrl() {
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void lockScreenThemeDownloadsInChinaIntoTheThemeZips() throws Exception {
        server = serve("zip".getBytes(), null);
        // An id containing a slash is expected to be refused before any download starts, so no
        // handler is registered for it.
        assertFalse(js.isExists(THEME, "com_theme_b"));
        js.download(THEME, "a/b", url(server, "/b.zip"), "log");
        assertTrue(DownloadManager.handlers.isEmpty());

        js.download(THEME, "com_theme_b", url(server, "/b.zip"), "log");
        // Success is reported as setDownloadStatus(type, id, true), and the saved name turns the
        // id's underscores into dots and adds .iDoZ: com_theme_b becomes com.theme.b.iDoZ.
        waitFor(() -> ("javascript:WebInterface.setDownloadStatus('" + THEME + "','com_theme_b',true)").equals(lastUrl()));
        assertTrue(new File(ThemeConstants.THEME_ZIP_PATH, "com.theme.b.iDoZ").isFile());
        assertTrue(js.isExists(THEME, "com_theme_b"));
    }

    @Test
    public void storeLinkWallpaperDownloadAndUse() throws Exception {
        // A market: link is opened as an ACTION_VIEW activity instead of being downloaded, the
        // activity is marked as home-pressed, and the page is told false.
        js.download(THEME, "com_theme_c", "market://details?id=com.theme.c", "log");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.homePressed);
        assertEquals("javascript:WebInterface.setDownloadStatus('" + THEME + "','com_theme_c',false)", lastUrl());

        byte[] png = app.getAssets().open("btc_default_wallpaper.png").readAllBytes();
        server = serve(png, null);
        // ../7 must be refused too, which keeps wallpaper files inside WALLPAPER_PATH.
        js.download("ralrotro_wallpaper", "../7", url(server, "/w7.png"), "log");
        assertTrue(DownloadManager.handlers.isEmpty());
        js.download("ralrotro_wallpaper", "7", url(server, "/w7.png"), "log");
        waitFor(() -> lastUrl().endsWith("'ralrotro_wallpaper','7',true)"));
        // Wallpapers are saved as type_id.png, so id 7 gives ralrotro_wallpaper_7.png.
        assertTrue(new File(BTCThemeHelper.WALLPAPER_PATH, "ralrotro_wallpaper_7.png").isFile());
        assertTrue(js.isExists("ralrotro_wallpaper", "7"));
        assertFalse(js.isUsed("ralrotro_wallpaper", "7"));

        // Using a wallpaper hands its bytes to the shadowed wallpaper manager, checked by length
        // against the asset, then opens the ad dialog and reports true.
        js.use("ralrotro_wallpaper", "7");
        assertEquals(png.length, CenterTestHelper.WallpaperShadow.wallpaper.length);
        assertEquals(BTCAdvertisementDialogActivity.class.getName(), startedClass(activity));
        assertEquals("javascript:WebInterface.setUseStatus('ralrotro_wallpaper','7',true)", lastUrl());
        assertTrue(js.isUsed("ralrotro_wallpaper", "7"));
    }

    @Test
    public void lockScreenUseAdvertInstallAndPause() throws Exception {
        // With the lock-screen app not installed, use opens the download dialog and reports false.
        js.use(THEME, "com_theme_a");
        assertEquals(BTCDialogDownloadActivity.class.getName(), startedClass(activity));
        assertEquals("javascript:WebInterface.setUseStatus('" + THEME + "','com_theme_a',false)", lastUrl());

        // Installing a package under that name and registering LockScreenProvider makes the app
        // count as present, but isUsed stays false until BootInvoker handles the intent.
        PackageInfo lockScreenApp = new PackageInfo();
        lockScreenApp.packageName = "com.zenvivel.flashlockscreen";
        shadowOf(app.getPackageManager()).installPackage(lockScreenApp);
        Robolectric.setupContentProvider(LockScreenProvider.class, LockScreenProvider.AUTHORITY);
        assertFalse(js.isUsed(THEME, "com_theme_a"));
        js.use(THEME, "com_theme_a");
        Intent use = shadowOf(app).getNextStartedService();
        assertEquals("com.theme.a", use.getStringExtra("theme_pkg"));
        // The shadow only records startService, so the service is run by hand; its startCommand is
        // what makes isUsed true.
        Robolectric.buildService(BootInvoker.class, use).create().startCommand(0, 1);
        assertTrue(js.isUsed(THEME, "com_theme_a"));

        // An advert app counts as downloaded once advert_app_<pkg> exists in advertDir; use then
        // starts the installer with that package as the installer extra.
        new File(PathConfig.advertDir, "advert_app_com.ad.x").createNewFile();
        js.use("advert_app", "com.ad.x");
        assertEquals("com.ad.x", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));

        server = serve("apk".getBytes(), gate);
        String dlUrl = url(server, "/y.apk");
        js.download("advert_app", "com.ad.y", dlUrl, "log");
        // Handlers are keyed by URL, so pausing removes that entry and reports false to the page.
        assertTrue(DownloadManager.handlers.containsKey(dlUrl));
        js.pauseDownload("advert_app", "com.ad.y", dlUrl, "log");
        assertFalse(DownloadManager.handlers.containsKey(dlUrl));
        assertEquals("javascript:WebInterface.setDownloadStatus('advert_app','com.ad.y',false)", lastUrl());
    }

    @Test
    public void pageBarsAdsAndDeviceInfo() throws Exception {
        js.setTabJson("{\"list\":[{\"titleKey\":\"k\",\"loadUrl\":\"u\"}],\"i18n\":{}}");
        LinearLayout titles = activity.findViewById(R.id.id_ll_title);
        // One tab in the JSON is expected to give the title bar two children.
        waitFor(() -> titles.getChildCount() == 2);

        BTCApplication.nativeAdList = null;
        // With the list cleared the first call returns null; after idling, the list is filled
        // again and the call returns JSON naming the first ad elem_0 and counts one exposure.
        assertNull(js.getNativeElement());
        ShadowLooper.idleMainLooper();
        String element = js.getNativeElement();
        assertTrue(element, element.contains("\"type\":\"native_gdt\"") && element.contains("\"elementId\":\"elem_0\""));
        NativeADDataRef ad = BTCApplication.nativeAdList.get(0);
        assertEquals(1, ad.exposureCount);
        js.clickNativeElement("native_gdt", "elem_0");
        assertEquals(1, ad.clickCount);

        assertEquals("lockscreenTheme", js.getAppName());
        // An interface built directly on the activity reports wallpaper, while the one registered
        // on this WebView reports lockscreenTheme.
        assertEquals("wallpaper", new BTCJSInterface(activity).getAppName());
        js.switch2DetailBar("Aurora", "see ", "http://x");
        ShadowLooper.idleMainLooper();
        assertTrue(BTCJSInterface.isSecondView);
        assertEquals(View.VISIBLE, activity.secondTitleLayout.getVisibility());
        assertEquals("Aurora", activity.contentTitle.getText().toString());
        assertEquals("see http://x", activity.shareText);
        js.switch2NavigationBar();
        ShadowLooper.idleMainLooper();
        assertFalse(BTCJSInterface.isSecondView);
        assertEquals(View.VISIBLE, activity.titleLayout.getVisibility());
        // #ff0000 is expected to paint both bars Color.RED.
        js.setTopBarColor("#ff0000", "dark");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, ((ColorDrawable) activity.titleLayout.getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) activity.secondTitleLayout.getBackground()).getColor());
        js.setTopBarVisibility(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.titleLayout.getVisibility());
        assertEquals(View.GONE, activity.secondTitleLayout.getVisibility());
        js.setStatusBarVisibility(false);
        ShadowLooper.idleMainLooper();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Expected values follow Robolectric's default device: empty brand, SDK 35, en_US, 320dp
        // wide, mdpi.
        assertEquals("", js.getDeviceBrand());
        assertEquals(35, js.getSystemVersion());
        assertEquals("en_US", js.getLanguageCode());
        assertEquals(320, js.getScreenWidthDP());
        assertEquals("mdpi", js.getScreenSizeLevel());
        js.setAppDownloadUrlJson("{\"lockscreen\":{}}");
        assertEquals("{\"lockscreen\":{}}", PrefsCache.getString("keyDownloadUrl", null));
        // The page's calls arrive on the bridge's own thread; the WebView is driven from the main one.
        Thread bridge = new Thread(() -> js.openUrl("http://config.example:16080/x"));
        bridge.start();
        bridge.join();
        // Right after join the WebView still shows the old URL, so openUrl must post the load to
        // the main looper rather than load on the calling thread.
        assertNotEquals("http://config.example:16080/x", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://config.example:16080/x", lastUrl());

        // Exiting is expected to destroy the WebView, so getWebView returns null, and to finish
        // the activity.
        js.exitBeautificationCenter();
        ShadowLooper.idleMainLooper();
        assertNull(activity.webFragment.getWebView());
        assertTrue(activity.isFinishing());
    }
}
