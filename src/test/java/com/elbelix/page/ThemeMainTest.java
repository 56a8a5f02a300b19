/*
 * Tests ThemeMain, the page of one lock-screen theme, under Robolectric. Each test opens the page
 * with no downloaded apk, waits for the title to load and throws away the service starts made so
 * far. The page's button reads Download, then Install once the apk file exists or an old version
 * is installed, Use once version 1200 is installed, and In use after BootInvoker has applied this
 * app's theme. Download opens the store link outside China and fetches the apk from LockServer in
 * China, and applying waits ten seconds for the change broadcast.
 */
package com.elbelix.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.elbelix.config.AppConfig;
import com.elbelix.config.LocaleUtils;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.zenvivel.fls.BootInvoker;
import com.zenvivel.fls.LockScreenProvider;
import com.zenvivel.lockserver.LockServer;
import com.zenvivel.util.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThemeMainTest {
    /**
     * Package of the lock-screen app; BootInvoker is addressed inside it.
     */
    private static final String LOCK_SCREEN = "com.zenvivel.flashlockscreen";
    /**
     * The built lock-screen apk, which LockServer serves and the refreshState test copies to the
     * download path.
     */
    private static final File LOCK_SCREEN_APK = new File("target/flashlockscreen.apk");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download path of the apk; open() deletes it so every test starts in the Download state.
     */
    private final File apk = new File(AppConfig.flashLockApkPath);
    private ThemeMain page;

    @After
    public void tearDown() {
        // isChina and the lock server are static, shared state, so they are reset to keep one
        // test's region or server from leaking into the next.
        AppConfig.isChina = false;
        LockServer.stop();
    }

    /** Opens the page with no lock-screen apk downloaded; the theme file service's starts are dropped. */
    private ThemeMain open() throws InterruptedException {
        apk.getParentFile().mkdirs();
        apk.delete();
        page = Robolectric.buildActivity(ThemeMain.class).setup().get();
        // Up to 500 rounds, about 5 s of device time and 2.5 s of sleep, waiting for the title;
        // the sleep lets background loading finish between looper runs.
        for (int i = 0; i < 500 && text(R.id.theme_title_text).isEmpty(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // The loop body is empty because getNextStartedService removes the intent it returns, so
        // this pops every queued start.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return page;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    /**
     * Polls up to 500 times for an activity start, idling the looper and sleeping 10 ms between
     * tries so that work on other threads can finish; returns null if nothing starts.
     */
    private static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Registers a lock-screen package with the given version code and sets up its content provider
     * under LockScreenProvider.AUTHORITY.
     */
    private void installLockScreen(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = LOCK_SCREEN;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LOCK_SCREEN;
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(LockScreenProvider.class, LockScreenProvider.AUTHORITY);
    }

    @Test
    public void themePageShowsTheNameThePreviewsAndTheDownloadState() throws Exception {
        open();
        assertEquals("Blue Flash", text(R.id.theme_title_text));
        LinearLayout previews = page.findViewById(R.id.theme_imgs_container);
        // Two previews, each as high as the container and 90/160 of that as wide; e.g. 640 high
        // gives 90 * 640 / 160 = 360 wide.
        assertEquals(2, previews.getChildCount());
        int height = previews.getHeight();
        assertTrue(height > 0);
        View preview = previews.getChildAt(1);
        assertTrue(preview instanceof ImageView);
        assertEquals(height, preview.getLayoutParams().height);
        assertEquals(90 * height / 160, preview.getLayoutParams().width);
        assertEquals("Download", text(R.id.theme_pb_text));
        assertEquals(page.getString(R.string.theme_active_lockscreen), text(R.id.theme_tip_tv));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The loop only sleeps and never idles the looper, so the first-launch mark is cleared off
        // the main thread; the test waits up to 2 s for it.
        for (int i = 0; i < 200 && LocaleUtils.isFirstLaunch(); i++) {
            Thread.sleep(10);
        }
        assertFalse(LocaleUtils.isFirstLaunch());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDeviceShowsTheChineseName() throws Exception {
        open();
        // The zh-rCN qualifier makes the title resolve to the Chinese name.
        assertEquals("蓝色闪光", text(R.id.theme_title_text));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void otherLanguageOpensTheBeautyCenterAtOnce() throws Exception {
        open();
        // With a French locale, the beauty center is the first activity the page starts.
        assertEquals(BeautyCenterActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void refreshStateFollowsTheLockScreenApp() throws Exception {
        open();
        // Once the apk has been copied to the download path, with no app installed, the button
        // reads Install.
        FileHelper.copyFile(LOCK_SCREEN_APK, apk);
        page.refreshState();
        assertEquals("Install", text(R.id.theme_pb_text));
        assertEquals(page.getString(R.string.theme_active_lockscreen), text(R.id.theme_tip_tv));

        // Version 1100 still reads Install; version 1200 reads Use, deletes the downloaded apk and
        // keeps the in-use mark hidden.
        installLockScreen(1100);
        page.refreshState();
        assertEquals("Install", text(R.id.theme_pb_text));

        installLockScreen(1200);
        page.refreshState();
        assertEquals("Use", text(R.id.theme_pb_text));
        assertEquals(page.getString(R.string.theme_apply), text(R.id.theme_tip_tv));
        assertFalse(apk.exists());
        assertEquals(View.GONE, page.findViewById(R.id.used_img).getVisibility());

        // After BootInvoker applies this app's theme, the page reports In use and shows the mark.
        Intent use = new Intent().putExtra("invoke_type", "theme").putExtra("theme_pkg", app.getPackageName());
        Robolectric.buildService(BootInvoker.class, use).create().startCommand(0, 1);
        page.refreshState();
        assertEquals("In use", text(R.id.theme_pb_text));
        assertEquals(page.getString(R.string.theme_in_use), text(R.id.theme_tip_tv));
        assertEquals(View.VISIBLE, page.findViewById(R.id.used_img).getVisibility());
    }

    @Test
    public void outsideChinaDownloadOpensTheLockServersStoreLink() throws Exception {
        LockServer.start(LOCK_SCREEN_APK);
        open();
        // Outside China, the download button opens the store page of the lock-screen package
        // instead of downloading.
        click(R.id.theme_pb_container);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + LOCK_SCREEN, store.getDataString());
    }

    @Test
    public void inChinaTheApkDownloadsThenTheInstallScreenOpens() throws Exception {
        AppConfig.isChina = true;
        LockServer.start(LOCK_SCREEN_APK);
        open();
        click(R.id.theme_pb_container);
        // In China, the cancel button shows while the apk downloads from LockServer; when it
        // finishes, the install screen opens for the saved file, the file's length matches the
        // served apk and cancel hides again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.theme_bt_cancel).getVisibility());
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(LOCK_SCREEN_APK.length(), apk.length());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.theme_bt_cancel).getVisibility());
        page.refreshState();
        assertEquals("Install", text(R.id.theme_pb_text));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        AppConfig.isChina = true;
        LockServer.start(LOCK_SCREEN_APK);
        open();
        click(R.id.theme_pb_container);
        // Cancel hides at once, and after 200 ms and a looper run no install screen has opened and
        // no apk is left.
        click(R.id.theme_bt_cancel);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.theme_bt_cancel).getVisibility());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(apk.exists());
    }

    @Test
    public void applySendsTheThemeToBootInvokerThenOpensTheCenterAndTheAdDialog() throws Exception {
        installLockScreen(1200);
        open();
        click(R.id.theme_pb_container);
        // Applying starts BootInvoker inside the lock-screen package, with invoke_type set to
        // theme and this app's package as theme_pkg.
        Intent invoke = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(LOCK_SCREEN, BootInvoker.class.getName()), invoke.getComponent());
        assertEquals("theme", invoke.getStringExtra("invoke_type"));
        assertEquals(app.getPackageName(), invoke.getStringExtra("theme_pkg"));
        Robolectric.buildService(BootInvoker.class, invoke).create().startCommand(0, 1);
        // Delivering the change opens the ad dialog first and then the beauty center.
        ShadowLooper.idleMainLooper();
        assertEquals(BTCAdvertisementDialogActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        assertEquals(BeautyCenterActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        page.refreshState();
        assertEquals("In use", text(R.id.theme_pb_text));
    }

    @Test
    public void waitForTheThemeChangeEndsAfterTenSeconds() throws Exception {
        installLockScreen(1200);
        open();
        click(R.id.theme_pb_container);
        // Applying registers one receiver for the change broadcast; it is still there after 9 s
        // and gone after 10 s of device time.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.zenvivel.theme.changed")).size());
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.zenvivel.theme.changed")).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.zenvivel.theme.changed")).isEmpty());
    }

    @Test
    public void titleIconOpensTheBeautyCenter() throws Exception {
        open();
        click(R.id.theme_title_icon);
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(BeautyCenterActivity.class.getName(), className(center));

        // When opened from the title icon, the beauty center shows a back icon whose right edge
        // lies at or left of the tab titles, colours its title bar with the theme's title colour,
        // and finishes when back is tapped.
        BeautyCenterActivity activity = Robolectric.buildActivity(BeautyCenterActivity.class, center).setup().get();
        View back = activity.findViewById(R.id.iv_toogle);
        assertEquals(View.VISIBLE, back.getVisibility());
        int[] backAt = new int[2];
        int[] tabsAt = new int[2];
        back.getLocationInWindow(backAt);
        activity.findViewById(R.id.id_ll_title).getLocationInWindow(tabsAt);
        assertTrue(backAt[0] + back.getWidth() <= tabsAt[0]);
        assertEquals(page.getResources().getColor(R.color.theme_top_title_bg),
                ((ColorDrawable) activity.titleLayout.getBackground()).getColor());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
