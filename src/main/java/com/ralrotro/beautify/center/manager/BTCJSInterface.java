/*
 * Bridges a web page in a WebView to native features. The page calls these methods to check
 * whether lock screen themes, wallpapers, widget themes or advertised apps are downloaded or
 * applied, to start or cancel downloads, to apply items, and to fetch and click native ads. It can
 * also reshape the host activity's title bars and status bar. Each item kind is picked by a type
 * string. Results go back to the page by loading "javascript:WebInterface..." URLs into
 * mCenterWebView. View changes run inside TaskExecutor.runOnUiThread runnables. Shared state is
 * the static isSecondView flag and the nextNativeAdIndex cursor into BTCApplication.nativeAdList.
 */
package com.ralrotro.beautify.center.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenvivel.log.AppLogger;
import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.thread.TaskExecutor;
import com.zenvivel.util.PackageUtils;
import com.zenvivel.util.ScreenUtils;
import com.zenvivel.util.ToastUtils;
import com.google.gson.Gson;
import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.R;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.ralrotro.beautify.center.bean.BTCNativeAdverserBean;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeUtils;
import com.ralrotro.beautify.center.manager.wallpaper.BTCRalrotroWallpaperManager;
import com.ralrotro.beautify.center.manager.wallpaper.BTCWallPaperUtils;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.PathConfig;
import com.ralrotro.beautify.center.util.StoreLauncher;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.elbelix.utils.DownloadManager;

import java.io.File;

public class BTCJSInterface {

	/**
	 * Host activity whose title layouts, share text and flags these methods read and change
	 * directly.
	 */
	private BTCMainActivity mActivity;
	/**
	 * Application context from the activity, used for package checks, starting services,
	 * broadcasts and system services.
	 */
	private Context mContext;
	private String appName;
	/**
	 * Static, so every instance shares it: set to true by switch2DetailBar and back to false by
	 * switch2NavigationBar.
	 */
	public static boolean isSecondView = false;

	/**
	 * Target of all javascript: status callbacks; stays null when the one-argument constructor is
	 * used, which download and exitBeautificationCenter check for.
	 */
	public WebView mCenterWebView;

	/**
	 * Position of the next ad to serve from BTCApplication.nativeAdList; nativeAdToJson advances
	 * it after each successful serialization.
	 */
	public int nextNativeAdIndex = 0;

	/**
	 * Leaves mCenterWebView and appName null, so getAppName answers "wallpaper".
	 */
	public BTCJSInterface(BTCMainActivity activity) {
		mContext = activity.getApplicationContext();
		mActivity = activity;
	}

	public BTCJSInterface(BTCMainActivity activity, WebView webView, String appName) {
		mContext = activity.getApplicationContext();
		this.mActivity = activity;
		this.mCenterWebView = webView;
		this.appName = appName;
	}

	/**
	 * Forwards a non-empty tab description to the activity's loadTitles; null or empty input is
	 * ignored.
	 */
	@JavascriptInterface
	public void setTabJson(String tabJson) {
		if (!TextUtils.isEmpty(tabJson)) {
			mActivity.loadTitles(tabJson);
		}
	}

	/**
	 * The page sends lock screen ids with underscores, but theme zip files use dots, so "com_a_b"
	 * is checked as "com.a.b". Wallpapers are keyed as type_elementId, e.g.
	 * "ralrotro_wallpaper_12", and advert apps by installed package name. Weather widget themes
	 * and unknown types answer false.
	 */
	@JavascriptInterface
	public boolean isExists(String type, String elementId) {
		if ("ralrotro_lockscreenTheme".equals(type)) {
			if (TextUtils.isEmpty(elementId)) {
				return false;
			}
			if (elementId.contains("_")) {
				elementId = elementId.replaceAll("_", ".");
			}
			return BTCThemeHelper.isExistsThemeZipFile(elementId);
		} else if ("ralrotro_wallpaper".equals(type)) {
			return BTCThemeHelper.isExistsWallPaper(type + "_" + elementId);
		} else if ("ralrotro_weatherWidgetTheme".equals(type)) {
			// weather widget themes are never reported as existing
		} else if ("advert_app".equals(type)) {

			return PackageUtils.isPackageInstalled(mContext, elementId);
		}
		return false;
	}

	/**
	 * Normalizes ids exactly as isExists does and compares them with the currently applied theme
	 * or wallpaper. An empty lock screen id, an empty applied value or any other type gives false.
	 */
	@JavascriptInterface
	public boolean isUsed(String type, String elementId) {

		if ("ralrotro_lockscreenTheme".equals(type)) {
			if (!TextUtils.isEmpty(elementId)) {

				if (elementId.contains("_")) {
					elementId = elementId.replaceAll("_", ".");
				}
				String usedTheme = BTCThemeUtils.getUsedTheme();
				if (TextUtils.isEmpty(usedTheme)) {
					return false;
				}
				return usedTheme.equals(elementId);
			}
		} else if ("ralrotro_wallpaper".equals(type)) {
			String usedWallPaper = BTCWallPaperUtils.getUsedWallPaper();
			if (TextUtils.isEmpty(usedWallPaper)) {
				return false;
			}
			return usedWallPaper.equals(type + "_" + elementId);
		}
		return false;
	}

	/**
	 * Builds a BTCDownloadCallBack with the page's ids and the log URL, then hands the URL and
	 * destination path to DownloadManager. Each destination name must pass isFileName first, so
	 * ids holding path separators start nothing. Any exception is printed and swallowed, so the
	 * page gets no status for that call.
	 */
	@JavascriptInterface
	public void download(String type, final String elementId, String dlUrl, String logUrl) {
		try {
			BTCDownloadCallBack callBack = null;
			if ("ralrotro_lockscreenTheme".equals(type)) {
				// Only in a Chinese country is the theme downloaded directly; elsewhere the store
				// link opens and the page is told the download status is false.
				if (LocaleUtils.isChineseCountry()) {
					if (!TextUtils.isEmpty(elementId) && isFileName(elementId.replace("_", "."))) {
						callBack = new BTCDownloadCallBack(dlUrl, BTCThemeUtils
								.getThemeDLPath(elementId.replace("_", ".")), elementId, type, logUrl, mCenterWebView);
						DownloadManager.getInstance().download(dlUrl,
								BTCThemeUtils.getThemeDLPath(elementId.replace("_", ".")),
								true, false, callBack);
					}
				} else {
					StoreLauncher.openStoreLink(dlUrl);
					mActivity.homePressed = true;
					TaskExecutor.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
								if (mCenterWebView != null) {
									mCenterWebView.loadUrl("javascript:WebInterface.setDownloadStatus('" + type
											+ "','" + elementId + "',false)");
								}
							}
					});
				}
			} else if ("ralrotro_wallpaper".equals(type)) {
				callBack = new BTCDownloadCallBack(dlUrl, null, elementId, type, logUrl, mCenterWebView);
				String suffix = dlUrl.substring(dlUrl.lastIndexOf("."));
				if (!isFileName(type + "_" + elementId + suffix)) {
					return;
				}
				DownloadManager.getInstance().download(dlUrl, BTCThemeUtils
						.getWallPaperDLPath(type + "_" + elementId, suffix), true,
						false, callBack);
			} else if ("ralrotro_weatherWidgetTheme".equals(type)) {
				// Widget themes download only when BTCThemeHelper.getWidgetZipFile() returns true.
				if (BTCThemeHelper.getWidgetZipFile() && isFileName(type + "_" + elementId)) {
					callBack = new BTCDownloadCallBack(dlUrl, BTCThemeUtils
							.getWidgetDLPath(type + "_" + elementId), elementId, type, logUrl, mCenterWebView);
					DownloadManager.getInstance().download(dlUrl,
							BTCThemeUtils.getWidgetDLPath(type + "_" + elementId), true,
							false, callBack);
				}
			} else if ("advert_app".equals(type)) {
				// Advert apps download only when the package is not already installed.
				if (!PackageUtils.isPackageInstalled(mContext, elementId) && isFileName(type + "_" + elementId)) {
					callBack = new BTCDownloadCallBack(dlUrl, null, elementId, type, logUrl, mCenterWebView);
					DownloadManager.getInstance().download(dlUrl, BTCThemeUtils
							.getAdvertAppDLPath(type + "_" + elementId), true, false, callBack);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only dlUrl is used; the download is cancelled by its URL.
	 */
	@JavascriptInterface
	public void pauseDownload(String type, String elementId, String dlUrl, String logUrl) {

		DownloadManager.getInstance().cancel(dlUrl);
	}

	/**
	 * For a lock screen theme, passes the dotted theme id to the external lock screen app's
	 * BootInvoker service. If that app is missing, starts getting its APK and reports use false.
	 * Wallpapers are set from the local wallpaper folder; advert apps are installed from their
	 * downloaded APK.
	 */
	@JavascriptInterface
	public void use(final String type, final String elementId) {
		AppLogger.log(type);
		if ("ralrotro_lockscreenTheme".equals(type)) {
			if (PackageUtils.isPackageInstalled(mContext, "com.zenvivel.flashlockscreen")) {
				if (!TextUtils.isEmpty(elementId)) {
					String name = elementId;
					if (elementId.contains("_")) {
						name = elementId.replace("_", ".");
					}
					Intent intent = new Intent();
					intent.setClassName("com.zenvivel.flashlockscreen", "com.zenvivel.fls.BootInvoker");
					intent.putExtra("invoke_type", "theme");
					intent.putExtra("theme_pkg", name);
					mContext.startService(intent);
				}
			} else {
				downloadLockScreenApk();
				TaskExecutor.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mCenterWebView.loadUrl("javascript:WebInterface.setUseStatus('" + type
								+ "','" + elementId + "',false)");
					}
				});
			}
		} else if ("ralrotro_wallpaper".equals(type)) {
			File[] listFiles = null;
			boolean setSuccess = false;
			File wallpaperDir = null;
			String imagePath = null;
			wallpaperDir = new File(BTCThemeHelper.WALLPAPER_PATH);
			if (wallpaperDir.exists() && wallpaperDir.isDirectory()) {
				listFiles = wallpaperDir.listFiles();
				// The last file whose name contains elementId wins. The match is a substring test,
				// so id "1" also matches a name containing "12".
				for (File target : listFiles) {
					if (target.getName().contains(elementId)) {
						imagePath = target.getPath();
					}
				}

			}

			// imagePath stays null when the folder is missing or no file matches; the success flag
			// returned here alone decides what follows.
			setSuccess = BTCRalrotroWallpaperManager.getInstance().setWallpaperAsPath(mContext, imagePath);
			if (setSuccess) {
				Intent intent = new Intent(this.mActivity, BTCAdvertisementDialogActivity.class);
				this.mActivity.startActivity(intent);
			}
			// On success the page is told the item is in use, and "com.zenvivel.theme.changed" is
			// broadcast.
			if (setSuccess) {
				TaskExecutor.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mCenterWebView.loadUrl("javascript:WebInterface.setUseStatus('" + type
								+ "','" + elementId + "',true)");
					}
				});

				Intent intent = new Intent();
				intent.setAction("com.zenvivel.theme.changed");
				mContext.sendBroadcast(intent);
			}
		} else if ("advert_app".equals(type)) {
			// Installs the APK saved in PathConfig.advertDir under type_elementId, the same name
			// download used.
			if (isFileName(type + "_" + elementId)) {
				PackageUtils.installApkWithInstaller(mContext, PathConfig.advertDir + type
						+ "_" + elementId, elementId);
			}
		}
	}

	/**
	 * True only for a bare file name: File.getName() of "a/b" is "b", so anything with a separator
	 * fails, and "." and ".." are rejected explicitly.
	 */
	private static boolean isFileName(String name) {
		return !TextUtils.isEmpty(name) && new File(name).getName().equals(name)
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * Chooses by the static downloadId, where -1 means no download is running. If nothing is
	 * running and the APK is already saved, it installs it and records an analytics event. If a
	 * download is running, it only shows a toast. Otherwise it opens the download dialog activity.
	 */
	protected void downloadLockScreenApk() {
		File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"iDoLockscreen" + File.separator + "flashlockscreen.apk");

		if (BTCDialogDownloadActivity.downloadId == -1 && apkFile != null && apkFile.exists()) {
			PackageUtils.installApk(mContext, apkFile.getAbsolutePath());
			BTCApplication.getInstance().getAnalytics().capture("theme_lockscreen_install");
		} else if (BTCDialogDownloadActivity.downloadId != -1) {
			ToastUtils.showToast(mContext.getResources().getString(R.string.btc_string_downloading));
			return;
		} else {
			Intent intent = new Intent(mActivity, BTCDialogDownloadActivity.class);
			mActivity.startActivity(intent);
		}

	}

	/**
	 * Returns the ad at the cursor as JSON, or null. When at most one ad remains from the cursor
	 * on, a new load starts; e.g. size 3 with index 2 leaves 1, so it preloads. An empty list or a
	 * cursor past the end also starts a load and returns null.
	 */
	@JavascriptInterface
	public String getNativeElement() {
		try {
			if (BTCApplication.nativeAdList != null && !BTCApplication.nativeAdList.isEmpty()) {
				if (nextNativeAdIndex < BTCApplication.nativeAdList.size()) {
					//当前剩余广告不多于一条的话,开始预加载新的native广告
					if (BTCApplication.nativeAdList.size() - nextNativeAdIndex <= 1) {
						BTCApplication.getInstance().loadNativeAd();
					}
					NativeADDataRef nativeADData = BTCApplication.nativeAdList.get(nextNativeAdIndex);
					if (nativeADData != null) {
						return nativeAdToJson(nativeADData);
					}
				} else {
					//当前无广告可以预加载,加载新的广告
					BTCApplication.getInstance().loadNativeAd();
				}
			} else {
				//从未加载,需要加载广告
				BTCApplication.getInstance().loadNativeAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The element id uses the cursor before it is incremented: index 0 gives "elem_0", then the
	 * cursor becomes 1. clickNativeElement later parses that number back. The image load, exposure
	 * report and analytics event happen only when the JSON is non-empty.
	 */
	private String nativeAdToJson(NativeADDataRef nativeADData) {
		BTCNativeAdverserBean nativeAdverserBean = new BTCNativeAdverserBean("native_gdt", "elem_" + nextNativeAdIndex,
				nativeADData.isAPP(), nativeADData.getAPPScore(), nativeADData.getAPPStatus(),
				nativeADData.getTitle(), nativeADData.getDesc(), nativeADData.getIconUrl(), nativeADData.getImgUrl(), nativeADData
						.getDownloadCount(), nativeADData.getAPPPrice() + "");
		String result = new Gson().toJson(nativeAdverserBean);
		if (!TextUtils.isEmpty(result)) {
			nextNativeAdIndex++;
			BTCApplication.query.id(mCenterWebView).image(nativeADData.getImgUrl(), false, false);
			nativeADData.onExposured(mCenterWebView);
			BTCApplication.getInstance().getAnalytics().capture("NativeAds_view");
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Reports a click on the native ad element whose id ends with its index.
	 * 
	 * @param id : elem_0 elem_1 elem_2 elem_3 elem_4 ~ elem_i
	 */
	@JavascriptInterface
	public void clickNativeElement(String type, String id) {
		// Takes the text after the last underscore as the list index, so "elem_3" clicks ad 3.
		// Non-numeric text makes parseInt throw, which the catch absorbs.
		try {
			if (BTCApplication.nativeAdList != null && !BTCApplication.nativeAdList.isEmpty() && !TextUtils.isEmpty(id)) {
				String indexStr = id.substring(id.lastIndexOf("_") + 1, id.length());
				int index = Integer.parseInt(indexStr);
				if (index < BTCApplication.nativeAdList.size()) {
					NativeADDataRef nativeADData = BTCApplication.nativeAdList.get(index);
					if (nativeADData != null) {
						nativeADData.onClicked(mCenterWebView);
						BTCApplication.getInstance().getAnalytics().capture("NativeAds_click");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to "wallpaper" when no name was given or it is empty.
	 */
	@JavascriptInterface
	public String getAppName() {
		if (TextUtils.isEmpty(appName)) {
			return "wallpaper";
		}
		return appName;
	}

	/**
	 * Does nothing without a WebView; otherwise asks the activity's web fragment to destroy it
	 * inside a runOnUiThread runnable.
	 */
	@JavascriptInterface
	public void exitBeautificationCenter() {
		if (mCenterWebView != null) {
			TaskExecutor.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mActivity.webFragment.destroyWebView();
				}
			});
		}
	}

	/**
	 * Swaps to the secondary title bar showing content and stores shareText and shareLink joined
	 * with no separator. When the activity has reloadPending set, it broadcasts
	 * "action_home2detail_page".
	 */
	@JavascriptInterface
	public void switch2DetailBar(String content, String shareText, String shareLink) {
		isSecondView = true;
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mActivity != null) {
					mActivity.titleLayout.setVisibility(View.GONE);
					mActivity.secondTitleLayout.setVisibility(View.VISIBLE);
					mActivity.contentTitle.setText(content);
					mActivity.shareText = shareText + shareLink;
					
					if (mActivity.reloadPending) {
						Intent intent = new Intent("action_home2detail_page");
						mActivity.sendBroadcast(intent);
					}
				}
			}
		});

		
	}

	/**
	 * 导航页面
	 */
	@JavascriptInterface
	public void switch2NavigationBar() {
		// Mirrors switch2DetailBar: the main title bar returns, and "action_detail2home_page" is
		// broadcast when reloadPending is set.
		isSecondView = false;
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mActivity != null) {
					mActivity.titleLayout.setVisibility(View.VISIBLE);
					mActivity.secondTitleLayout.setVisibility(View.GONE);
					if (mActivity.reloadPending) {
						Intent intent = new Intent("action_detail2home_page");
						mActivity.sendBroadcast(intent);
					}
				}
			}
		});
	}

	/**
	 * Returns Build.MANUFACTURER only when it contains lowercase "samsung"; any other maker, or
	 * "Samsung" with a capital, yields "".
	 */
	@JavascriptInterface
	public String getDeviceBrand() {
		String deviceBrand = "";
		try {
			deviceBrand = Build.MANUFACTURER;
			if (!TextUtils.isEmpty(deviceBrand)) {
				if (deviceBrand.contains("samsung")) {
					return deviceBrand;
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * 获取当前设备系统号
	 */
	@JavascriptInterface
	public int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Saves the raw JSON under "keyDownloadUrl" in PrefsCache; null or empty input keeps the
	 * previous value.
	 */
	@JavascriptInterface
	public void setAppDownloadUrlJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			PrefsCache.putString("keyDownloadUrl", json);
		}
	}

	/**
	 * Navigates the same WebView to the URL inside a runOnUiThread runnable.
	 */
	@JavascriptInterface
	public void openUrl(final String url) {
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mCenterWebView.loadUrl(url);
			}
		});
	}

	@JavascriptInterface
	public void setStatusBarVisibility(final boolean visible) {
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showStatusBar(visible);
			}
		});
		
	}

	/**
	 * The main title bar is hidden in both cases; visible only decides whether the secondary bar
	 * shows.
	 */
	@JavascriptInterface
	public void setTopBarVisibility(final boolean visible) {
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (visible) {
					mActivity.titleLayout.setVisibility(View.GONE);
					mActivity.secondTitleLayout.setVisibility(View.VISIBLE);
				} else {
					mActivity.titleLayout.setVisibility(View.GONE);
					mActivity.secondTitleLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException otherwise. That happens inside the posted runnable, not in this
	 * call. Both bars get the same color.
	 */
	@JavascriptInterface
	public void setTopBarColor(final String color, String mode) {
		TaskExecutor.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int barColor = Color.parseColor(color);
				mActivity.titleLayout.setBackgroundColor(barColor);
				mActivity.secondTitleLayout.setBackgroundColor(barColor);
			}
		});
	}

	/**
	 * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS always change together: showing clears both,
	 * hiding sets both.
	 */
	private void showStatusBar(boolean show) {
		if (mActivity != null) {
			if (show) {
				WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mActivity.getWindow().setAttributes(lp);
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			} else {
				WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				mActivity.getWindow().setAttributes(lp);
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		}
	}

	/**
	 * 该方法用于获取地方语言编码
	 */
	@JavascriptInterface
	public String getLanguageCode() {
		return LocaleUtils.getLocaleTag();
	}

	@JavascriptInterface
	public int getScreenWidthDP() {
		// Uses the shorter screen side, so the value stays the same in portrait and landscape.
		return ScreenUtils.pxToDp(ScreenUtils.getShortSide());
	}

	/**
	 * Buckets the display density: up to 120 dpi is "ldpi", up to 160 is "mdpi", and anything
	 * higher, e.g. 320 or 480, is reported as "hdpi".
	 */
	@JavascriptInterface
	public String getScreenSizeLevel() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return "ldpi";
		} else if (densityDpi > DisplayMetrics.DENSITY_LOW && densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return "mdpi";
		} else {
			return "hdpi";
		}
	}
}
