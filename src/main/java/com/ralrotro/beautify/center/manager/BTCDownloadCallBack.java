package com.ralrotro.beautify.center.manager;

import android.text.TextUtils;
import android.webkit.WebView;

import com.elbelix.download.DownloadCallback;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.zenvivel.theme.ThemeFiles;
import com.zenvivel.thread.TaskExecutor;

import java.io.File;

/**
 * Download callback of a page element: keeps the download manager's task and progress maps, moves
 * a downloaded lock-screen theme into the theme zip folder, and tells the page whether the
 * download finished and, for a theme, reached that folder.
 */
public class BTCDownloadCallBack extends DownloadCallback {

    private String path;
    private String logUrl;
    private WebView webView;

    /**
     * @param dlUrl     the download URL, also the task key
     * @param path      the downloaded file of a lock-screen theme, or null when the file stays
     *                  where it is downloaded
     * @param elementId the page element, e.g. "com_theme_a" for the theme "com.theme.a"
     * @param type      the element type, e.g. "ralrotro_lockscreenTheme"
     */
    public BTCDownloadCallBack(String dlUrl, String path, String elementId, String type, String logUrl, WebView webView) {
        super(dlUrl);
        this.path = path;
        // itemId and itemType are inherited from DownloadCallback. setDownloadStatus sends them to
        // the page.
        this.itemId = elementId;
        this.itemType = type;
        this.logUrl = logUrl;
        this.webView = webView;
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        // Super runs first, so the manager's task and progress maps are updated before the page is
        // told.
        super.onSuccess(responseInfo);
        boolean done = true;
        // Only a lock-screen theme with a path is moved. Any other successful download counts as
        // done at once.
        if ("ralrotro_lockscreenTheme".equals(itemType) && !TextUtils.isEmpty(path)) {
            // The element id gives the theme package, e.g. "com_theme_a" gives "com.theme.a". A
            // null from the copy means the theme did not reach the zip folder.
            done = ThemeFiles.themeCenterDownLoadCopy(new File(path), itemId.replace("_", "."), "") != null;
        }
        setDownloadStatus(done);
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        // Failure and cancel both report false to the page.
        setDownloadStatus(false);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        setDownloadStatus(false);
    }

    private void setDownloadStatus(final boolean done) {
        // WebView calls belong on the UI thread, so the page is told from there.
        TaskExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // For example:
                    // javascript:WebInterface.setDownloadStatus('ralrotro_lockscreenTheme','com_theme_a',true).
                    webView.loadUrl("javascript:WebInterface.setDownloadStatus('" + itemType
                            + "','" + itemId + "'," + done + ")");
                }
            }
        });
    }
}
