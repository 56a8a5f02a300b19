/*
 * Starts file downloads through one shared xUtils HttpUtils and keeps each download's handler
 * under its URL, so downloads can be cancelled singly or all together. A theme-server URL marked
 * for Google Play in a non-China build is not downloaded; it is passed to NetworkRequester, which
 * may open the store, and the request time is recorded. The handler map and the cancel-all flag
 * are static, so all callers share them.
 */
package com.elbelix.utils;

import android.widget.Toast;

import com.zenvivel.util.AppContext;
import com.zenvivel.util.NetworkUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.config.AppConfig;
import com.elbelix.config.ResourceIds;
import com.elbelix.provider.ThemeProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

	public static final String GOOGLE_PLAY = "googleplay";
	
	/**
	 * Maps a URL to the handler of its download; download adds or replaces an entry, cancel
	 * removes it, and cancelAll leaves entries in place.
	 */
	public static Map<String, HttpHandler> handlers = Collections
			.synchronizedMap(new HashMap<String, HttpHandler>());

	public static Map<String, Integer> mDLProgressMap = Collections
			.synchronizedMap(new HashMap<String, Integer>());

	HttpUtils mDLHttpUtils;

	private static DownloadManager mInstance;

	/**
	 * Set by cancelAll so that a second call does nothing until the next download clears it.
	 */
	private static boolean isAllCancel = false;

	/**
	 * Created on the first call and returned on every later one.
	 */
	public static DownloadManager getInstance() {
		if (mInstance == null)
			mInstance = new DownloadManager();
		return mInstance;
	}

	public void download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		
		// 如果是Googleplay，直接跳应用市场，后面的两个判断也不通过
		if (url.startsWith("http://theme.lockserver.example:16070/getLockScreenNew?")
				&& url.contains(GOOGLE_PLAY)
				&& !AppConfig.isChina) {
			// 请求数据
			NetworkRequester.requestThemeAsync(url);
			// Records when the theme server was last asked, on the shared ThemeProvider field.
			ThemeProvider.lastRequestTime = System.currentTimeMillis();
			return;
		}
		
		// 重置是否取消的标示符
		isAllCancel = false;
		
		if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
			if (mDLHttpUtils == null) {
				// Built once with 10000 passed to the HttpUtils constructor and reused for later
				// downloads.
				mDLHttpUtils = new HttpUtils(10000);
			}
			// A new download of a theme-server URL first cancels any earlier one for the same URL
			// and deletes the old lock-screen apk.
			if (url.contains("http://theme.lockserver.example:16070/getLockScreenNew?")) {
				this.cancel(url);
				ThemeUtils.deleteLockScreenApk();
			}
			HttpHandler<File> handler = mDLHttpUtils.download(url, target,
					autoResume, autoRename, callback);
			// Keyed by URL, so a second download of the same URL replaces the earlier handler in
			// the map.
			handlers.put(url, handler);
		} else {
			// Without network nothing is started and the callback is not invoked; a short toast is
			// shown instead.
			Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(ResourceIds.strings.theme_dl_net_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing for a URL that has no tracked handler.
	 */
	public void cancel(String url) {
		if (handlers.containsKey(url)) {
			HttpHandler handler = handlers.get(url);
			handler.cancel();
			handlers.remove(url);
		}
	}

	public static void cancelAll() {
		
		if (handlers.size() != 0 && !isAllCancel) {
			
			isAllCancel = true;
			
            // The handlers are copied first and cancelled from the copy, so the shared map is not
            // being iterated while cancel runs.
            Map<String, HttpHandler> map = new HashMap<String, HttpHandler>();
            for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
			
            for (Map.Entry<String, HttpHandler> entry : map.entrySet()) {
                entry.getValue().cancel();
            }
		}

	}
}
