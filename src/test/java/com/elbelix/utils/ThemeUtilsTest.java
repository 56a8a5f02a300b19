/*
 * Covers several ThemeUtils and theme-helper paths under Robolectric. One test parses the test
 * application's theme XML into the static currentTheme bean. Another builds the lock-server URL,
 * whose publishType follows AppConfig.isChina. A third runs ThemeFileHandleService's copy and
 * delete intents in the order they were queued. The last checks how DownloadCallback records
 * percentage progress in DownloadManager.mDLProgressMap. Most of this is static state, so the
 * tests reset what they change.
 */
package com.elbelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elbelix.config.AppConfig;
import com.elbelix.download.DownloadCallback;
import com.zenvivel.core.AppPaths;
import com.zenvivel.theme.ThemeConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeXmlIsParsedIntoTheBean() {
        // Cleared so the assertions read a bean produced by this call.
        ThemeUtils.currentTheme = null;
        ThemeUtils.loadThemeConfig();
        assertEquals("theme_icon.png", ThemeUtils.currentTheme.themeIcon);
        assertEquals(app.getPackageName(), ThemeUtils.currentTheme.themePackageName);
        assertEquals(Arrays.asList("preview_1.png", "preview_2.png"), ThemeUtils.currentTheme.previews);
        assertEquals("1", ThemeUtils.currentTheme.mVersions.get("themeVersion"));
        assertEquals("1.0", ThemeUtils.currentTheme.mVersions.get("themeVersionName"));
        assertEquals("150", ThemeUtils.currentTheme.mVersions.get("lockscreenVersion"));
        assertEquals("Blue Flash", ThemeUtils.currentTheme.themeNames.get("en"));
        assertEquals("蓝色闪光", ThemeUtils.currentTheme.themeNames.get("cn"));
    }

    @Test
    public void themeUrlAsksForTheStoreLinkOrTheChinaApk() {
        String base = "http://theme.lockserver.example:16070/getLockScreenNew?publishType=";
        AppConfig.isChina = false;
        assertEquals(base + "googleplay&packageName=" + app.getPackageName(), ThemeUtils.buildThemeUrl());
        AppConfig.isChina = true;
        assertEquals(base + "china&packageName=" + app.getPackageName(), ThemeUtils.buildThemeUrl());
        // Reset so the static flag does not carry into later tests.
        AppConfig.isChina = false;
    }

    @Test
    public void fileServiceMakesTheThemeDataZipThenDeletesIt() throws Exception {
        // Delete is queued before copy, and getNextStartedService returns them in that order, so
        // the two names below match their intents.
        ThemeFileHandleService.sendDeleteAction();
        ThemeFileHandleService.sendCopyAction();
        Intent delete = shadowOf(app).getNextStartedService();
        Intent copy = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the created service, so each intent is handled
        // synchronously on this thread.
        ThemeFileHandleService service = Robolectric.buildService(ThemeFileHandleService.class).create().get();
        File zip = new File(ThemeConstants.THEME_ZIP_PATH + app.getPackageName() + ThemeConstants.THEME_ZIP_TYPE_EXTREDATA);

        service.onHandleIntent(copy);
        ZipFile entries = new ZipFile(zip);
        assertNotNull(entries.getEntry("assets/theme.xml"));
        assertNotNull(entries.getEntry("assets/preview_1.png"));
        entries.close();
        // The working directory under AppPaths.themeDir is expected to be gone once the zip is
        // written.
        assertFalse(new File(AppPaths.themeDir + app.getPackageName()).exists());

        service.onHandleIntent(delete);
        assertFalse(zip.exists());
    }

    @Test
    public void downloadProgressIsKeptUnderItemIdAndTypeUntilSuccess() {
        // The instance initializer sets itemId and itemType, which form the map key as
        // itemId_itemType.
        DownloadCallback callback = new DownloadCallback("task") {
            {
                itemId = "12";
                itemType = "theme";
            }
        };
        // Worked example: 512 of 2048 is 25 percent, stored under the key 12_theme.
        callback.onLoading(2048, 512, false);
        assertEquals(Integer.valueOf(25), DownloadManager.mDLProgressMap.get("12_theme"));
        // Success removes the entry, so a finished download leaves no progress behind.
        callback.onSuccess(null);
        assertNull(DownloadManager.mDLProgressMap.get("12_theme"));

        // With itemId and itemType unset, the key becomes null_null because string concatenation
        // writes null fields as null, and 200 of 200 gives 100.
        new DownloadCallback("other").onLoading(200, 200, false);
        assertEquals(Integer.valueOf(100), DownloadManager.mDLProgressMap.get("null_null"));
        // Removed by hand because onSuccess is never called here and the map is static.
        DownloadManager.mDLProgressMap.remove("null_null");
    }
}
