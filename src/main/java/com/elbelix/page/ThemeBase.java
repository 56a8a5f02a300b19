/*
 * Base screen that shows a theme and drives one button through four states: theme in use, apply to
 * the installed lock-screen app, install a downloaded lock-screen APK, or download that APK.
 * onCreate binds the shared views and loads the theme config in the background when it is absent,
 * then hands off to the subclass hooks. refreshState reads the current state from a content
 * provider and the package manager into the inUse, canApply and canInstall flags, and onClick
 * checks them in that order. The downloadCallback keeps the downloading flag and the progress
 * views in step with the download, and installs the APK when it finishes.
 */
package com.elbelix.page;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.zenvivel.thread.TaskExecutor;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.NetworkUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.config.AppConfig;
import com.elbelix.config.LocaleUtils;
import com.elbelix.stats.ThemeStats;
import com.elbelix.download.DownloadCallback;
import com.elbelix.provider.ThemeProvider;
import com.elbelix.utils.ThemeChangeMonitor;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeUtils;

import java.io.File;

/** 主题展示的基类
 */
public abstract class ThemeBase extends Activity implements View.OnClickListener {

    /**
     * Button-state flags set by refreshState and the download callbacks and read by onClick, where
     * inUse wins over canApply, then canInstall, then downloading.
     */
    private boolean inUse;
    private boolean canApply;
    private boolean downloading;
    private boolean canInstall;

    private TextView progressText;

    private ProgressBar progressBar;

    private Button cancelButton;

    private FrameLayout progressContainer;
    private ImageView usedImage;

    /**
     * Sent to ThemeStats as a string with each apply, install and download report; subclasses
     * assign it.
     */
    protected int themeId;
    private boolean localeSupported;

    private boolean notified = false;

    protected LinearLayout imageContainer;
    /**
     * Left to subclasses to bind; refreshState skips the tip while it is null.
     */
    protected TextView tipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        // Views are bound before initViews runs, so subclass setup can already use imageContainer
        // and the progress views.
        imageContainer = findViewById(R.id.theme_imgs_container);
        progressBar = findViewById(R.id.theme_pb);
        progressText = findViewById(R.id.theme_pb_text);
        cancelButton = findViewById(R.id.theme_bt_cancel);
        progressContainer = findViewById(R.id.theme_pb_container);
        usedImage = findViewById(R.id.used_img);
        cancelButton.setOnClickListener(this);
        progressContainer.setOnClickListener(this);

        if (LocaleUtils.isSupportedLocale()) {
            localeSupported = true;
        }
        // With no config loaded yet, it is read off the UI thread and onThemeReady is then posted
        // back to the UI thread; if a config is already present, onCreate never calls onThemeReady
        // itself and the subclass must trigger it.
        if (ThemeUtils.currentTheme == null) {
            TaskExecutor.runInBackground(new Runnable() {
                @Override
                public void run() {
                    ThemeUtils.loadThemeConfig();
                    TaskExecutor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThemeReady();
                        }
                    });
                }
            });
        }

        initViews();
    }

    /**
     * Uses the "cn" name when the device language is "zh" and the "en" name for every other
     * language; ThemeUtils.currentTheme must already be loaded.
     */
    protected final void setThemeName(TextView titleText) {
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("zh")) {
            titleText.setText(ThemeUtils.currentTheme.themeNames.get("cn"));
        } else {
            titleText.setText(ThemeUtils.currentTheme.themeNames.get("en"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped until the config is loaded, because refreshState reads the required lock-screen
        // version from it.
        if (ThemeUtils.currentTheme != null) {
            refreshState();
        }
    }

    protected abstract void initViews();

    protected abstract int getLayoutId();

    protected abstract void onThemeReady();

	/* 刷新主题状态
     */

    protected final void refreshState() {
        CharSequence text = null;

        // getType is used here as a query channel: for this URI the provider returns the package
        // name of the theme in use, and this theme counts as in use when that equals this app's
        // package name.
        Uri uri = Uri.parse("content://com.zenvivel.flashlockscreen/used_theme");
        String usedTheme = AppContext.getContext().getContentResolver().getType(uri);

        inUse = !TextUtils.isEmpty(usedTheme) && AppContext.getPackageName().equals(usedTheme);


        // 设置主题使用状态
        if (inUse) {
            usedImage.setVisibility(View.VISIBLE);
            progressBar.setBackgroundResource(R.drawable.theme_pb_use_normal);
            progressText.setText(getResources().getString(R.string.theme_used));

            text = getString(R.string.theme_in_use);
        } else {
            usedImage.setVisibility(View.GONE);
        }


        // 获取设置主题的按钮文本:下载/安装/设置
        if (!inUse) {
            // Apply is offered only when the lock-screen app is installed, its version URI
            // answers, and its version code modulo 1000 reaches the theme's lockscreenVersion; for
            // example, version code 2015 gives 15, which passes a required "12".
            boolean lockScreenReady = false;
            if (ThemeUtils.isPackageInstalled("com.zenvivel.flashlockscreen")) {  // 包是否安装
                String verStr = AppContext.getContext().getContentResolver()
                        .getType(Uri.parse("content://com.zenvivel.flashlockscreen/version"));
                int verCode = ThemeUtils.getVersionCode("com.zenvivel.flashlockscreen") % 1000;
                int configVer = Integer.parseInt(ThemeUtils.currentTheme.mVersions.get("lockscreenVersion"));

                lockScreenReady = verStr != null &&
                        ThemeUtils.currentTheme != null &&
                        verCode >= configVer; // 锁屏版本是否不低于主题所需版本
            }

            if (lockScreenReady) {
                progressBar.setBackgroundResource(R.drawable.theme_detail_pb_use);
                progressText.setText(getResources().getString(R.string.theme_use));
                // Once a usable lock-screen app is installed, any APK left over from an earlier
                // download is removed.
                File file = new File(AppConfig.flashLockApkPath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                canInstall = false;
                canApply = true;
                text = getString(R.string.theme_apply);
            } else {
                // An APK file counts as downloaded only if the package manager can parse it, so a
                // partial or broken file falls through to the download state.
                boolean apkDownloaded = false;
                String apkPath = AppConfig.flashLockApkPath;
                if (new File(apkPath).exists()) {
                    PackageManager packageManager = AppContext.getContext().getPackageManager();
                    String archivePackage = null;
                    if (new File(apkPath).exists()) {
                        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                        if (archiveInfo != null) {
                            archivePackage = archiveInfo.packageName;
                        }
                    }
                    apkDownloaded = archivePackage != null;
                }
                if (apkDownloaded) {
                    progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
                    progressText.setText(getResources().getString(R.string.theme_intall));
                    canApply = false;
                    canInstall = true;
                    text = getString(R.string.theme_active_lockscreen);
                } else {
                    canApply = false;
                    canInstall = false;
                    progressText.setText(getResources().getString(R.string.theme_download));
                    progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
                    text = getString(R.string.theme_active_lockscreen);
                }
            }


        }

        if (tipText != null && !TextUtils.isEmpty(text)) {
            tipText.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        // Progress-area clicks act by state: nothing when in use, otherwise apply, install, or
        // start a download if none is running.
        if (view.getId() == R.id.theme_pb_container) {
            if (inUse) {
                return;
            }

            if (canApply) {
                ThemeStats.reportApply("" + themeId);
                applyTheme();
                String pkg = getPackageName();

                // The monitor is registered before the lock-screen service is started, so the
                // listener set in applyTheme can see the change; the explicit intent passes this
                // app's package as theme_pkg, and any failure is only logged.
                try {
                    ThemeChangeMonitor.register();

                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.zenvivel.flashlockscreen", "com.zenvivel.fls.BootInvoker"));
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("invoke_type", "theme");
                    intent.putExtra("theme_pkg", pkg);
                    AppContext.getContext().startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (canInstall) {
                ThemeStats.reportInstall("" + themeId);
                ThemeUtils.installApk(getApplicationContext(), AppConfig.flashLockApkPath);

            } else if (!downloading) {
                if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                    if (!notified) {
                        notified = true;
                    }
                    ThemeStats.reportDownload("" + themeId);
                }
                // Downloads to the same path that refreshState checks and install reads; the
                // cancel button appears only when a network is available and the URL does not
                // contain "googleplay".
                DownloadManager.getInstance().download(ThemeUtils.buildThemeUrl(), AppConfig.flashLockApkPath, true, false, downloadCallback);
                if (!ThemeUtils.buildThemeUrl().contains("googleplay") && NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                    if (cancelButton.getVisibility() == View.INVISIBLE) {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (view.getId() == R.id.theme_bt_cancel) {
            // Cancel acts only while a download runs; onCancelled then resets the views and
            // deletes the partial APK.
            if (downloading) {
                DownloadManager.getInstance().cancel(ThemeUtils.buildThemeUrl());
                if (cancelButton.getVisibility() == View.VISIBLE) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //cusomize apply theme
    protected abstract void applyTheme();

    /**
     * Built as a field initializer, so the theme URL is computed when the activity object is
     * created, before onCreate.
     */
    RequestCallBack downloadCallback = new DownloadCallback(ThemeUtils.buildThemeUrl()) {
        @Override
        public final void onCancelled() {
            super.onCancelled();
            downloading = false;

            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
            ThemeStats.reportDownloadCancel();
            ThemeUtils.deleteLockScreenApk();
        }

        @Override
        public final void onLoading(long total, long current, boolean isUploading) {
            // Percentage of bytes received, e.g. 500,000 of 2,000,000 gives 25; on completion the
            // bar drops back to 0 and the cancel button hides.
            progressBar.setProgress((int) (current * 100 / total));

            if (current == total) {
                progressBar.setProgress(0);
                progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
                if (cancelButton.getVisibility() == View.VISIBLE) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }

            super.onLoading(total, current, isUploading);
        }

        @Override
        public final void onStart() {
            super.onStart();
            // downloading turns true here, so later progress-area clicks do not start a second
            // download.
            downloading = true;
            setRate(20);
            progressBar.setBackgroundResource(R.drawable.theme_dl_pb_bg);
        }

        @Override
        public final void onSuccess(ResponseInfo<File> responseInfo) {
            ThemeStats.reportDownloadFinish();
            super.onSuccess(responseInfo);
            downloading = false;
            // Moves to the install state and starts installation at once, then records
            // downloadTime in ThemeProvider.
            canInstall = true;
            progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
            ThemeUtils.installApk(getApplicationContext(), AppConfig.flashLockApkPath);
            ThemeProvider.downloadTime = System.currentTimeMillis();
        }

        @Override
        public final void onFailure(HttpException error, String msg) {
            // Unlike cancel, a failure leaves the file on disk; refreshState treats it as
            // downloaded only if it parses as a package.
            super.onFailure(error, msg);
            if (downloading) {
                downloading = false;
            }
            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            progressBar.setBackgroundResource(R.drawable.theme_pb_bg);
            ThemeStats.reportDownloadFailure();
        }
    };
}
