/*
 * Offers to fetch a file from a URL cached in preferences. onCreate reads the JSON stored under
 * "keyDownloadUrl" and takes the string under "lockscreen", keyed by the current locale tag, as
 * downloadUrl. On confirm, when LocaleUtils.isChineseCountry() is true, the file is queued with
 * the system DownloadManager and the static completeReceiver is registered. Otherwise the URL goes
 * to StoreLauncher.openStoreLink. Both buttons finish the activity, and the receiver, not this
 * activity, clears downloadId when the download completes.
 */
package com.ralrotro.beautify.center.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.util.ToastUtils;
import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.R;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.StoreLauncher;

import java.io.File;

import org.json.JSONObject;

public class BTCDialogDownloadActivity extends BTCBaseActivity {
    /**
     * Static, so the id of the last enqueued download stays readable after this activity finishes.
     * -1 means no download enqueued from here is in progress.
     */
    public static long downloadId = -1;
    /** Sets downloadId back to -1 when that download completes. */
    private static final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id comes from the EXTRA_DOWNLOAD_ID extra and defaults to -1. Broadcasts for
            // other downloads are ignored and leave the receiver registered.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                downloadId = -1;
                // Unregistering here means the receiver listens only while the download queued
                // here is pending; each new enqueue registers it again.
                context.unregisterReceiver(this);
            }
        }
    };
    /**
     * Stays null when the preference is missing or empty, or when the JSON lacks the lockscreen
     * object or the locale key; confirm then only closes the dialog.
     */
    private String downloadUrl;
    private Button confirmButton,cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btc_activity_dialog_download);
        confirmButton = findViewById(R.id.btn_comfirm);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        try {
            String downloadJson = PrefsCache.getString("keyDownloadUrl", null);
            if(!TextUtils.isEmpty(downloadJson)){
                // A missing key or malformed JSON throws into the catch below, which leaves
                // downloadUrl null.
                downloadUrl = new JSONObject(downloadJson).getJSONObject("lockscreen").getString(LocaleUtils.getLocaleTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_comfirm) {
            if (!TextUtils.isEmpty(downloadUrl)) {
                if(LocaleUtils.isChineseCountry()){
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setVisibleInDownloadsUi(true);
                    request.setShowRunningNotification(true);
                    // The folder is created ahead of time so the subfolder named in the
                    // destination below exists.
                    File apkDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "iDoLockscreen");
                    if (!apkDir.exists()) {
                        apkDir.mkdirs();
                    }
                    // The file is saved as flashlockscreen.apk under the iDoLockscreen folder of
                    // the public downloads, since Android 10 takes only its standard folders.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "iDoLockscreen/flashlockscreen.apk");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The returned id is kept in the static downloadId field until the download completes.
                    downloadId = downloadManager.enqueue(request);
                    // The receiver is registered on the application context so it outlives this
                    // activity, which finishes right after the click.
                    getApplicationContext().registerReceiver(completeReceiver,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    ToastUtils.showToast(getResources().getString(R.string.btc_string_downloading));
                    BTCApplication.getInstance().getAnalytics().capture("theme_lockscreen_download");
                }else{
                    // Outside the Chinese-country case no download is queued and no receiver is
                    // registered.
                    StoreLauncher.openStoreLink(downloadUrl);
                }
            }
            finish();
        }else if(id == R.id.btn_cancel){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
