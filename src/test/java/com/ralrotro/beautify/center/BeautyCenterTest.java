/*
 * Robolectric tests that run the beauty center end to end: the application start, the home
 * activity's title tabs, web page and keys, the local wallpaper and lock-screen grids, and the
 * selection rules of the two grid adapters. CenterTestHelper starts the home screen, runs the main
 * looper until a condition holds, and finds grid items by index and column count. The adapters'
 * editMode, BTCJSInterface.isSecondView, BTCDialogDownloadActivity.downloadId and PrefsCache are
 * static, so they outlive a single test; setUp resets them before each one. Test files are written
 * into the wallpaper and theme zip folders with set modified times, which fixes their order in the
 * grids.
 */
package com.ralrotro.beautify.center;

import static com.ralrotro.beautify.center.CenterTestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.support.v7.widget.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.ralrotro.beautify.center.adapter.LockScreenAdapter;
import com.ralrotro.beautify.center.adapter.WallPaperAdapter;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.fragment.BTCLocalFragment;
import com.ralrotro.beautify.center.fragment.BTCLocalLockScreenFragment;
import com.ralrotro.beautify.center.manager.BTCJSInterface;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.manager.wallpaper.BTCWallPaperUtils;
import com.ralrotro.beautify.center.util.AppConfig;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.PathConfig;
import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.theme.ThemeConstants;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The application start, the home screen and the local wallpaper and lock-screen pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CenterTestHelper.WallpaperShadow.class)
public class BeautyCenterTest {
    /**
     * The running application; the tests read broadcasts and started activities and services from
     * its shadow.
     */
    private BTCApplication app;

    @Before
    public void setUp() throws Exception {
        app = (BTCApplication) RuntimeEnvironment.getApplication();
        // Clears values such as "tabJson", which the home screen test writes, so they cannot reach
        // a later test.
        CenterTestHelper.clearPrefsCache();
        // editMode is static and shared by every adapter instance, so a test that left it true
        // would change how later taps behave.
        WallPaperAdapter.editMode = false;
        LockScreenAdapter.editMode = false;
        BTCJSInterface.isSecondView = false;
        // -1 means no download is running; the lock-screen test sets 5 to get the "downloading"
        // toast.
        BTCDialogDownloadActivity.downloadId = -1;
    }

    @After
    public void tearDown() {
        // Reset again here because a failing lock-screen test can stop after setting the id to 5.
        BTCDialogDownloadActivity.downloadId = -1;
    }

    @Test
    public void applicationStartSetsUpTheCenter() {
        // onCreate has already stored this same instance as the singleton.
        assertTrue(BTCApplication.getInstance() == app);
        // The stand-in answers the ad request of onCreate on the next main-loop turn.
        BTCApplication.nativeAdList = null;
        // The list is nulled first, so a size of 3 can only come from the answer delivered while
        // the queued main-loop tasks run.
        ShadowLooper.idleMainLooper();
        assertEquals(3, BTCApplication.nativeAdList.size());
        assertNotNull(BTCApplication.query);
        assertNotNull(BTCApplication.analytics);
        // Each folder must exist after start-up, before any test writes files into it.
        for (String dir : Arrays.asList(PathConfig.advertDir, PathConfig.downloadDir, PathConfig.imageDir,
                PathConfig.dataDir, PathConfig.themeZipDir)) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertTrue(PathConfig.themeZipDir.startsWith(PathConfig.rootDir));
        // The center and the theme library share one zip folder, which is why themeZip writes
        // through ThemeConstants.THEME_ZIP_PATH and the center still lists those files.
        assertEquals(PathConfig.themeZipDir, ThemeConstants.THEME_ZIP_PATH);
        // The tag comes from the test's default locale. It reappears in the home URL below and as
        // the key of the i18n labels in loadTitles.
        assertEquals("en_US", LocaleUtils.getLocaleTag());
    }

    @Test
    public void homeScreenTabsWebPageAndKeys() throws Exception {
        ActivityController<BTCMainActivity> controller = startHome();
        BTCMainActivity activity = controller.get();
        LinearLayout titles = activity.findViewById(R.id.id_ll_title);
        // Titles are built asynchronously, so the looper is run until all 4 exist. The last one is
        // always the local tab.
        waitFor(() -> titles.getChildCount() == 4);
        assertEquals("Featured", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals(R.id.tv_title_local, titles.getChildAt(3).getId());

        WebView webView = activity.webFragment.getWebView();
        // The first load is homeUrl followed by the locale tag and timestamp 1.
        assertEquals(AppConfig.homeUrl + "en_US&timestamp=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("BTCJSInterface") instanceof BTCJSInterface);

        View cursor = activity.findViewById(R.id.iv_cursor);
        int margin0 = ((LinearLayout.LayoutParams) cursor.getLayoutParams()).leftMargin;
        titles.getChildAt(1).performClick();
        // The second tab's page carries tab=lockscreenTheme, the app name that startHome passed to
        // initWithAppName.
        assertEquals("http://config.example:16080/home?tab=lockscreenTheme", shadowOf(webView).getLastLoadedUrl());
        // The cursor moves by one title width per tab. If each title is W wide, moving from tab 0
        // to tab 1 takes leftMargin from margin0 to margin0 + W.
        assertEquals(titles.getChildAt(1).getLayoutParams().width,
                ((LinearLayout.LayoutParams) cursor.getLayoutParams()).leftMargin - margin0);

        activity.shareText = "look";
        activity.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
        // After the share intent starts, the page is also told about the click through a
        // javascript: URL.
        assertEquals("javascript:WebInterface.statShareButtonClick()", shadowOf(webView).getLastLoadedUrl());

        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The broadcast must be delivered before the pause and resume, so that the resume knows
        // the home key was pressed and calls iAmBack.
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertEquals("javascript:WebInterface.iAmBack()", shadowOf(webView).getLastLoadedUrl());

        BTCJSInterface.isSecondView = true;
        // While the page shows a second view, the back key is used up and passed to the page
        // instead of closing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals("javascript:WebInterface.back()", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.tv_title_local).performClick();
        assertTrue(activity.webFragment.isHidden());
        BTCLocalFragment local = (BTCLocalFragment) activity.getSupportFragmentManager().findFragmentByTag("LocalTab");
        assertEquals(View.VISIBLE, local.getView().getVisibility());
        // Calling onCreateView again still leaves two pages, so rebuilding the view does not
        // append duplicate pages.
        local.onCreateView(activity.getLayoutInflater(), null, null);
        assertEquals(2, local.fragmentList.size());

        // One title from JSON plus the fixed local tab gives 2 children. The label "Kites" is
        // looked up under "k" for en_US, and the JSON is kept under "tabJson".
        activity.loadTitles("{\"list\":[{\"titleKey\":\"k\",\"loadUrl\":\"http://config.example:16080/k\"}],"
                + "\"i18n\":{\"k\":{\"en_US\":\"Kites\"}},\"timestamp\":\"2\"}");
        waitFor(() -> titles.getChildCount() == 2);
        assertEquals("Kites", ((TextView) titles.getChildAt(0)).getText().toString());
        assertTrue(PrefsCache.getString("tabJson", "").contains("Kites"));
    }

    @Test
    public void localWallpapersSetDeleteAndReload() throws Exception {
        // The later modified time (3000) puts 42 ahead of 7 (2000), at index 1 and 2. Index 0
        // holds a third item, so the grid counts 3.
        File w42 = wallpaper("ralrotro_wallpaper_42.png", 3000);
        File w7 = wallpaper("ralrotro_wallpaper_7.png", 2000);
        BTCMainActivity activity = startHome().get();
        activity.findViewById(R.id.tv_title_local).performClick();
        BTCLocalFragment local = (BTCLocalFragment) activity.getSupportFragmentManager().findFragmentByTag("LocalTab");
        View page = local.fragmentList.get(0).getView();
        RecyclerView grid = page.findViewById(R.id.id_recyclerview);
        // gridCount skips Space fillers, so only real items are counted.
        assertEquals(3, gridCount(grid));

        gridItem(grid, 2, 2).performClick();
        ShadowLooper.idleMainLooper();
        gridItem(grid, 1, 2).performClick();
        ShadowLooper.idleMainLooper();
        // After picking 7 and then 42, only the last pick keeps the select mark.
        assertEquals(0, icon(grid, 0, 2));
        assertEquals(R.drawable.btc_setting_theme_select, icon(grid, 1, 2));
        assertEquals(0, icon(grid, 2, 2));
        assertEquals("ralrotro_wallpaper_42", BTCWallPaperUtils.getUsedWallPaper());
        // The bytes handed to WallpaperManager.setStream, as captured by WallpaperShadow, equal
        // the 42 file.
        assertArrayEquals(Files.readAllBytes(w42.toPath()), CenterTestHelper.WallpaperShadow.wallpaper);
        assertEquals(BTCAdvertisementDialogActivity.class.getName(), startedClass(activity));
        // The element id is the number taken from the file name.
        assertEquals("42", lastBroadcast("update_webview_status").getStringExtra("elementId"));
        // The web tab reloads on each of the two changes.
        assertEquals(2, shadowOf(activity.webFragment.getWebView()).getReloadInvocations());

        gridItem(grid, 2, 2).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(WallPaperAdapter.editMode);
        // Edit mode swaps the select marks for delete marks.
        assertEquals(R.drawable.btc_setting_theme_delete_unselected, icon(grid, 2, 2));
        View deleteBar = page.findViewById(R.id.setting_theme_local_delete_layout);
        assertEquals(View.VISIBLE, deleteBar.getVisibility());
        gridItem(grid, 1, 2).performClick();
        // Both items are tapped, yet only 7 at index 2 is deleted and announced. 42 at index 1 is
        // the wallpaper in use, and its file survives.
        gridItem(grid, 2, 2).performClick();
        page.findViewById(R.id.setting_theme_local_delete_theme).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(w7.exists());
        assertTrue(w42.exists());
        assertEquals("7", lastBroadcast("update_webview_status").getStringExtra("elementId"));
        assertEquals(2, gridCount(grid));
        // The delete bar hides again once the deletion is done.
        assertEquals(View.GONE, deleteBar.getVisibility());

        gridItem(grid, 1, 2).performLongClick();
        // In edit mode the back key is used up to leave edit mode and hide the bar.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(WallPaperAdapter.editMode);
        assertEquals(View.GONE, deleteBar.getVisibility());

        wallpaper("ralrotro_wallpaper_9.png", 4000);
        // A new file alone changes nothing; the theme-changed broadcast makes the grid list the
        // folder again and show 3 items.
        app.sendBroadcast(new Intent("com.zenvivel.theme.changed"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, gridCount(grid));
    }

    @Test
    public void localLockScreensUseInstallDownloadAndDelete() throws Exception {
        // Later modified times come first, so Aurora (3000) is listed right after the fixed
        // "Default" entry at index 0.
        themeZip("com.theme.a.iDoZ", "Aurora", 3000);
        File zipB = themeZip("com.theme.b.iDoD", "Breeze", 2000);
        File plain = themeZip("plain.iDoZ", "Plain", 1000);
        BTCMainActivity activity = startHome().get();
        activity.findViewById(R.id.tv_title_local).performClick();
        BTCLocalFragment local = (BTCLocalFragment) activity.getSupportFragmentManager().findFragmentByTag("LocalTab");
        ((RadioButton) local.getView().findViewById(R.id.radio_lockscreen)).setChecked(true);
        View page = local.fragmentList.get(1).getView();
        RecyclerView grid = page.findViewById(R.id.id_recyclerview);
        assertEquals(4, gridCount(grid));
        assertEquals("Default", ((TextView) gridItem(grid, 0, 3).findViewById(R.id.tv_preview_name)).getText().toString());
        assertEquals("Aurora", ((TextView) gridItem(grid, 1, 3).findViewById(R.id.tv_preview_name)).getText().toString());
        // "Default" carries the selected mark at the start.
        assertNotNull(((ImageView) gridItem(grid, 0, 3).findViewById(R.id.iv_selected)).getDrawable());
        // ImageLoaderHelper shows the preview taken from the theme zip.
        ImageView preview = gridItem(grid, 1, 3).findViewById(R.id.iv_preview_image);
        // The preview image loads asynchronously, so the looper runs until it appears.
        waitFor(() -> preview.getDrawable() != null);

        gridItem(grid, 1, 3).performClick();
        // With no lock-screen app installed, no download running and no downloaded apk, a tap
        // opens the download dialog.
        assertEquals(BTCDialogDownloadActivity.class.getName(), startedClass(activity));
        BTCDialogDownloadActivity.downloadId = 5;
        gridItem(grid, 1, 3).performClick();
        // A download id other than -1 turns the same tap into a "downloading" toast.
        assertEquals(app.getString(R.string.btc_string_downloading), ShadowToast.getTextOfLatestToast());
        BTCDialogDownloadActivity.downloadId = -1;
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "iDoLockscreen/flashlockscreen.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        gridItem(grid, 1, 3).performClick();
        // Once the apk exists in Downloads/iDoLockscreen, the tap starts its install with the
        // package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        PackageInfo lockScreenApp = new PackageInfo();
        lockScreenApp.packageName = "com.zenvivel.flashlockscreen";
        shadowOf(app.getPackageManager()).installPackage(lockScreenApp);
        gridItem(grid, 1, 3).performClick();
        Intent use = shadowOf(app).getNextStartedService();
        assertEquals("com.zenvivel.fls.BootInvoker", use.getComponent().getClassName());
        // With the app installed, the tap starts its service and names the theme.
        // "com.theme.a.iDoZ" gives "com.theme.a", the name without its last dot-separated part.
        assertEquals("com.theme.a", use.getStringExtra("theme_pkg"));

        gridItem(grid, 2, 3).performLongClick();
        assertTrue(LockScreenAdapter.editMode);
        for (int i = 0; i < 4; i++) {
            gridItem(grid, i, 3).performClick();
        }
        page.findViewById(R.id.setting_theme_local_delete_theme).performClick();
        ShadowLooper.idleMainLooper();
        // All four items are tapped, but only the B and plain zips are deleted. "Default" and
        // Aurora stay, so the grid keeps 2 items.
        assertFalse(zipB.exists() || plain.exists());
        assertEquals(2, gridCount(grid));
        List<Intent> told = shadowOf(app).getBroadcastIntents();
        assertEquals("com_theme_b", told.get(told.size() - 2).getStringExtra("elementId"));
        // Deletions are announced in grid order. Ids drop the last dot-separated part and turn the
        // remaining dots into underscores: "com.theme.b.iDoD" gives "com_theme_b" and "plain.iDoZ"
        // gives "plain".
        assertEquals("plain", told.get(told.size() - 1).getStringExtra("elementId"));
    }

    @Test
    public void lockScreenAdapterSelectionAndEditRules() {
        // Styles by index: 0:11, 1:10, 2:10, 3:21, 4:22, with item 0 selected.
        List<BTCLocalBean> beans = beans(11, 10, 10, 21, 22);
        beans.get(0).isSelected = true;
        LockScreenAdapter adapter = new LockScreenAdapter(app, new ArrayList<>(beans));
        adapter.setItemClickListener(new Taps());
        RecyclerView grid = grid(adapter, beans.size());
        gridItem(grid, 1, 5).performClick();
        assertSelected(beans, false, true, false, false, false);
        gridItem(grid, 0, 5).performClick();
        // Tapping the style 11 item also selects the style 21 item and clears the style 10 one.
        assertSelected(beans, true, false, false, true, false);
        gridItem(grid, 4, 5).performClick();
        gridItem(grid, 3, 5).performClick();
        // Taps on the style 22 and 21 items leave the selection unchanged.
        assertSelected(beans, true, false, false, true, false);

        LockScreenAdapter.editMode = true;
        for (int i : new int[] {0, 3, 4, 1, 2, 2}) {
            gridItem(grid, i, 5).performClick();
        }
        for (int i = 0; i < 5; i++) {
            // Taps on 0, 3 and 4 mark nothing. Item 2 is tapped twice and ends unmarked, so only 1
            // stays marked.
            assertEquals(i == 1, beans.get(i).deleteSelected);
        }
        longPress(gridItem(grid, 2, 5));
        assertFalse(LockScreenAdapter.editMode);
        // The long press leaves edit mode without changing which items are selected.
        assertSelected(beans, true, false, false, true, false);
    }

    @Test
    public void everyDefaultWallpaperRowFollowsTheDefaultThemeInAndOut() {
        List<BTCLocalBean> beans = beans(11, 21, 21, 10);
        LockScreenAdapter adapter = new LockScreenAdapter(app, new ArrayList<>(beans));
        adapter.setItemClickListener(new Taps());
        RecyclerView grid = grid(adapter, beans.size());
        gridItem(grid, 0, 4).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            // Tapping the style 11 row marks it and both style 21 rows.
            assertEquals(R.drawable.btc_setting_theme_select, icon(grid, i, 4));
        }
        gridItem(grid, 3, 4).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            // Tapping the style 10 row clears the mark from all three rows.
            assertEquals(0, icon(grid, i, 4));
        }
    }

    @Test
    public void wallPaperAdapterSelectionAndEditRules() {
        List<BTCLocalBean> beans = beans(21, 20, 20, 22, 10);
        beans.get(1).isSelected = true;
        beans.get(4).isSelected = true;
        WallPaperAdapter adapter = new WallPaperAdapter(app, new ArrayList<>(beans));
        adapter.setItemClickListener(new Taps());
        RecyclerView grid = grid(adapter, beans.size());
        gridItem(grid, 2, 5).performClick();
        // Tapping style 20 item 2 moves the selection from item 1. Style 10 item 4 keeps its own
        // selection.
        assertSelected(beans, false, false, true, false, true);
        gridItem(grid, 3, 5).performClick();
        // Tapping style 22 item 3 changes nothing.
        assertSelected(beans, false, false, true, false, true);

        WallPaperAdapter.editMode = true;
        for (int i : new int[] {0, 2, 3, 1}) {
            gridItem(grid, i, 5).performClick();
        }
        for (int i = 0; i < 5; i++) {
            // Of the taps on 0, 2, 3 and 1, only item 1 ends marked. Item 2, the selected one, is
            // not marked.
            assertEquals(i == 1, beans.get(i).deleteSelected);
        }
        longPress(gridItem(grid, 1, 5));
        assertFalse(WallPaperAdapter.editMode);
        // Leaving edit mode keeps the selection as it was.
        assertSelected(beans, false, false, true, false, true);
    }

    /** A press held past the long-press time, then let go. */
    private static void longPress(View item) {
        long down = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Runs the looper's clock forward one second while the finger is down, so the pending
        // long-press check fires before the release.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The adapters take taps only once a listener is set. */
    static class Taps implements LockScreenAdapter.OnItemClickListener, WallPaperAdapter.OnItemClickListener {
        public void onItemClick(View v, int position) {
        }

        public void onItemLongClick(View v, int position) {
        }
    }

    private RecyclerView grid(RecyclerView.Adapter adapter, int span) {
        // A set-up host activity lets the grid be attached, laid out and bound.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // The span equals the item count, so every item sits in one row and gridItem(grid, i,
        // size) reads item i.
        grid.setLayoutManager(new GridLayoutManager(activity, span));
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        return grid;
    }

    private static List<BTCLocalBean> beans(int... styles) {
        List<BTCLocalBean> beans = new ArrayList<>();
        for (int style : styles) {
            // Only style is set; isSelected and deleteSelected keep their defaults until a test
            // changes them.
            BTCLocalBean bean = new BTCLocalBean();
            bean.style = style;
            beans.add(bean);
        }
        return beans;
    }

    private static void assertSelected(List<BTCLocalBean> beans, boolean... selected) {
        // Only the first selected.length beans are checked, and a failure names the index.
        for (int i = 0; i < selected.length; i++) {
            assertEquals("item " + i, selected[i], beans.get(i).isSelected);
        }
    }

    /** The drawable resource that an item's mark shows; 0 for none or a cleared bitmap. */
    private static int icon(RecyclerView grid, int index, int span) {
        BitmapDrawable mark = (BitmapDrawable) ((ImageView) gridItem(grid, index, span).findViewById(R.id.iv_selected)).getDrawable();
        // The shadow tells which resource the bitmap was created from.
        return mark == null || mark.getBitmap() == null ? 0 : shadowOf(mark).getCreatedFromResId();
    }

        private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast is scanned and the latest one with the action wins. The result is
            // null if none matched.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private File wallpaper(String name, long modified) throws Exception {
        File file = new File(BTCThemeHelper.WALLPAPER_PATH, name);
        try (InputStream in = app.getAssets().open("btc_default_wallpaper.png")) {
            // Files.copy throws if the file already exists, so each name can be written once per
            // folder state.
            Files.copy(in, file.toPath());
        }
        // Set after the copy so the write does not overwrite the time that orders the grid.
        file.setLastModified(modified);
        return file;
    }

    /** A theme zip laid out as ThemeFiles makes them: assets/theme.xml and its preview. */
    private File themeZip(String name, String themeName, long modified) throws Exception {
        File file = new File(ThemeConstants.THEME_ZIP_PATH, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
                InputStream png = app.getAssets().open("btc_default_lockscreen.png")) {
            // Holds the theme's names in two languages and one preview entry, p1.png, stored
            // beside it.
            out.putNextEntry(new ZipEntry("assets/theme.xml"));
            out.write(("<theme><names><en>" + themeName + "</en><cn>" + themeName + "</cn></names>"
                    + "<previews><item>p1.png</item></previews></theme>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/p1.png"));
            out.write(png.readAllBytes());
        }
        // Runs after the try block has closed the zip, so no later write changes the modified
        // time.
        file.setLastModified(modified);
        return file;
    }
}
