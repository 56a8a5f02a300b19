/*
 * Download callback for one file task that keeps DownloadManager's shared handlers map and static
 * progress map in step with the download. Failure, success and cancel each remove the task's
 * handlers entry by taskKey. Progress is stored under itemId_itemType and cleared only on success,
 * so failure and cancel leave the last percentage in the map. itemId and itemType are not set by
 * the constructor, and the key uses whatever values they hold.
 */
package com.elbelix.download;

import android.widget.Toast;

import com.zenvivel.util.AppContext;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.config.ResourceIds;
import com.elbelix.utils.DownloadManager;

import java.io.File;

public class DownloadCallback extends RequestCallBack<File> {
    protected String itemType;
    protected String itemId;
    /** key */
    private String taskKey;
    /** 进度 */
    protected int progress;

    public DownloadCallback(String taskKey) {
        this.taskKey = taskKey;
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        if (DownloadManager.getInstance().handlers.containsKey(taskKey)) {
            DownloadManager.getInstance().handlers.remove(taskKey);
        }
        Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(ResourceIds.strings.theme_dl_error), Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        super.onLoading(total, current, isUploading);
        // The multiplication is done in long before the division, giving a whole percent: 512 of
        // 2048 bytes gives 51200 / 2048 = 25.
        progress = (int) (current * 100 / total);
        DownloadManager.mDLProgressMap.put(itemId + "_" + itemType, progress);
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        if (DownloadManager.getInstance().handlers.containsKey(taskKey)) {
            DownloadManager.getInstance().handlers.remove(taskKey);
        }
        if (DownloadManager.mDLProgressMap.containsKey(itemId + "_" + itemType)) {
            DownloadManager.mDLProgressMap.remove(itemId + "_" + itemType);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        if (DownloadManager.getInstance().handlers.containsKey(taskKey)) {
            DownloadManager.getInstance().handlers.remove(taskKey);
        }
    }

    @Override
    public void onStart() {
        setRate(50);
    }

}
