/*
 * Drives the post-wallpaper ad dialog and the lock-screen app download dialog under Robolectric by
 * clicking their views. Each test then checks what the clicks leave behind: ad exposure and click
 * counters, whether the activity finishes, a toast, an enqueued DownloadManager request or a
 * started activity. The download dialog keeps its pending request in the static
 * BTCDialogDownloadActivity.downloadId, where -1 means none. The dialog reads its download URL
 * from JSON stored under keyDownloadUrl in PrefsCache, nested by app and then by locale tag.
 */
package com.ralrotro.beautify.center.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.R;
import com.zenvivel.prefs.PrefsCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ad dialog shown after a wallpaper is set, and the lock-screen app download dialog. */
@RunWith(RobolectricTestRunner.class)
public class BTCDialogsTest {

    @After
    public void tearDown() {
        // downloadId is static, so without this reset an id set by the China test would still be
        // there when the next test asserts -1.
        BTCDialogDownloadActivity.downloadId = -1;
    }

    @Test
    public void adDialogShowsOneAdAndReportsIt() {
        // Clearing nativeAdList and idling the main looper lets the app fill the list again before
        // the dialog is built; the test expects it to be non-null by the loop.
        BTCApplication.nativeAdList = null;
        ShadowLooper.idleMainLooper();
        BTCAdvertisementDialogActivity dialog = Robolectric.buildActivity(BTCAdvertisementDialogActivity.class).setup().get();
        NativeADDataRef shown = null;
        for (NativeADDataRef ad : BTCApplication.nativeAdList) {
            // shown ends as the last ad exposed exactly once, which is the one the dialog
            // displayed.
            shown = ad.exposureCount == 1 ? ad : shown;
        }
        dialog.findViewById(R.id.iv_custom_dialog).performClick();
        assertEquals(1, shown.clickCount);
        dialog.findViewById(R.id.btn_comfirm).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void downloadDialogEnqueuesTheLockScreenApkInChinaUntilItCompletes() {
        // Only a zh_CN entry exists, matching the zh-rCN qualifier; an http URL here is expected
        // to go through the system DownloadManager.
        PrefsCache.putString("keyDownloadUrl", "{\"lockscreen\":{\"zh_CN\":\"http://127.0.0.1:1/fls.apk\"}}");
        BTCDialogDownloadActivity dialog = Robolectric.buildActivity(BTCDialogDownloadActivity.class).setup().get();
        dialog.findViewById(R.id.btn_comfirm).performClick();
        assertNotEquals(-1, BTCDialogDownloadActivity.downloadId);
        DownloadManager manager = (DownloadManager) dialog.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is read back from the shadow by the static id, so the id the activity stored
        // must be the one it enqueued.
        assertEquals(Uri.parse("http://127.0.0.1:1/fls.apk"),
                shadowOf(shadowOf(manager).getRequest(BTCDialogDownloadActivity.downloadId)).getUri());
        assertEquals(dialog.getString(R.string.btc_string_downloading), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());

        // Broadcasting completion for that id and idling the looper lets the activity's receiver
        // run, and it is expected to reset downloadId to -1.
        dialog.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, BTCDialogDownloadActivity.downloadId));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, BTCDialogDownloadActivity.downloadId);
    }

    @Test
    public void downloadDialogOpensTheStoreElsewhereAndCancelCloses() {
        // Under the default en_US locale a market: link is expected to open with ACTION_VIEW and
        // enqueue nothing, so downloadId stays -1.
        PrefsCache.putString("keyDownloadUrl", "{\"lockscreen\":{\"en_US\":\"market://details?id=com.zenvivel.flashlockscreen\"}}");
        BTCDialogDownloadActivity dialog = Robolectric.buildActivity(BTCDialogDownloadActivity.class).setup().get();
        dialog.findViewById(R.id.btn_comfirm).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(-1, BTCDialogDownloadActivity.downloadId);

        // A second activity checks the cancel button on its own: it only has to finish.
        BTCDialogDownloadActivity other = Robolectric.buildActivity(BTCDialogDownloadActivity.class).setup().get();
        other.findViewById(R.id.btn_cancel).performClick();
        assertTrue(other.isFinishing());
    }
}
