/*
 * Background service that, depending on the intent action, either deletes the theme's data zip or
 * prepares it from the assets. Preparing copies the top-level assets into an assets folder under
 * AppPaths.themeDir plus the package name. It then hands that folder's parent to
 * ThemeFiles.themeExtreData and afterwards to FileHelper.deleteFile. The two static senders only
 * start the service with an action, and IntentService runs their intents one after another on a
 * single worker thread.
 */
package com.elbelix.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.zenvivel.core.AppPaths;
import com.zenvivel.theme.ThemeFiles;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.FileHelper;

import java.io.File;
import java.io.IOException;

public class ThemeFileHandleService extends IntentService {

	private static final String ACTION_DELETE = "action_del";
	private static final String ACTION_COPY = "action_copy";

	/**
	 * The string names the worker thread.
	 */
	public ThemeFileHandleService() {
		super("themeFileHandle");
	}

	/**
	 * Drops the theme's data zip that an earlier start (or version) of the app made; the service
	 * handles its intents one by one, so sendCopyAction then makes it anew.
	 */
	public static void sendDeleteAction() {
		Intent intent = new Intent(AppContext.getContext(), ThemeFileHandleService.class);
		intent.setAction(ACTION_DELETE);
		AppContext.getContext().startService(intent);
	}

	/** Makes the theme's data zip from the assets. */
	public static void sendCopyAction() {
		Intent intent = new Intent(AppContext.getContext(), ThemeFileHandleService.class);
		intent.setAction(ACTION_COPY);
		AppContext.getContext().startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_DELETE.equals(intent.getAction())) {
				String themePackageName = getPackageName();
				String themeZipFileName = ThemeFiles
						.getThemeZipFileName(themePackageName);
				// Nothing is deleted when no zip name is found.
				if (!TextUtils.isEmpty(themeZipFileName)) {
					File file = new File(themeZipFileName);
					FileHelper.deleteFile(file);
				}
			} else if (ACTION_COPY.equals(intent.getAction())) {
				String themePackageName = AppContext.getPackageName();
				// Example: package "com.a.b" gives themeDir + "com.a.b/assets".
				String toDir = AppPaths.themeDir + themePackageName
						+ File.separator + "assets";
				Context context = AppContext.getContext();
				File file = new File(toDir);
				// Copying is skipped when the folder already exists, so leftovers from an
				// interrupted run are used as they are.
				if (!file.exists()) {
					file.mkdirs();
					AssetManager assetManager = context.getAssets();
					String[] assetNames;
					try {
						// list("") returns the names at the root of assets; a name that is a
						// folder cannot be opened as a file, so copyAssetFile prints the error and
						// moves on.
						assetNames = assetManager.list("");
						FileUtils.copyAssets(assetManager, toDir, assetNames);
					} catch (IOException e) {
						e.printStackTrace();
					}			
				}
				// Runs even when the copy failed or was skipped.
				ThemeFiles.themeExtreData(AppPaths.themeDir + themePackageName, themePackageName, "");
				String themeDir = AppPaths.themeDir + themePackageName;
				if (!TextUtils.isEmpty(themeDir)) {
					File themeFileDir = new File(themeDir);
					// Hands the working folder, assets copy included, to FileHelper.deleteFile
					// once the zip step has returned.
					FileHelper.deleteFile(themeFileDir);
				}
			}
		}
	}
}
