/*
 * Sets up process-wide state when the app starts. onCreate starts a native ad request, records the
 * singleton and runs the shared AppInit with fixed settings. It then fills the static PathConfig
 * fields with theme, weather, advert and storage directories and creates each one that is missing.
 * The order matters: advertDir needs the AppPaths values from init, every root-based path needs
 * rootDir chosen first, and the locale call needs instance. Ads, analytics and the instance are
 * held in static fields that other classes read directly or through getInstance and getAnalytics.
 */
package com.ralrotro.beautify.center;

import android.app.Application;
import android.os.Environment;

import com.androidquery.AQuery;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.zenvivel.core.AppInit;
import com.zenvivel.core.AppInitConfig;
import com.zenvivel.core.AppPaths;
import com.zenvivel.theme.ThemeConstants;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.PackageUtils;
import com.zenvivel.util.StorageUtils;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.util.AppConfig;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.PathConfig;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.File;
import java.util.List;

public class BTCApplication extends Application {

    /**
     * Shared by every caller; stays null until the first batch of ads arrives, then grows with
     * each later load.
     */
    public static List<NativeADDataRef> nativeAdList;
    public static AQuery query;
    private static BTCApplication instance;
    public static AnalyticsOne analytics;
    /**
     * Created on the first loadNativeAd call and reused by every call after it.
     */
    public NativeAD nativeAd;
    private String adAppId;
    private String adPosId;
    /**
     * Number of ads requested on each loadNativeAd call.
     */
    private int adCount = 3;



    @Override
    public void onCreate() {
        super.onCreate();
        query = new AQuery(this);
        // Runs before instance is assigned; loadNativeAd passes this directly, so it does not
        // depend on getInstance.
        loadNativeAd();
        instance = this;
        AppInitConfig appData = new AppInitConfig();
        appData.application = this;
        appData.logTag = "App";
        appData.packageName = "com.zenvivel.flashlockscreen";
        appData.playEnabled = false;
        appData.writeToSdCard = false;
        appData.extraEnabled = false;
        appData.moduleName = "beautifycenter";
        appData.autoRefresh = false;
        appData.intentFlags = 134217728;
        // Any failure in AppInit.init is swallowed, so the later lines that use AppPaths and
        // AppContext must work even when init did not complete.
        try {
            AppInit.init(appData);
        } catch (Exception ignored) {
        }
        String packName = PackageUtils.getPackageName();
        // Theme paths sit under the app's private files area, keyed by the package name read just
        // above.
        PathConfig.themeAssetsDir = "/data/data/" + packName + "/files/theme/assets/";
        PathConfig.themeDir = "/data/data/" + packName + "/files/theme/";
        PathConfig.themeNameListDir = "/data/data/" + packName + "/files/themenamelist/";

        // Relies on AppPaths.baseDir having been set by the init call above.
        PathConfig.advertDir = AppPaths.baseDir + File.separator + "advertApp/";

        // When available storage is not reported as -1, the root goes on external storage;
        // otherwise it falls back to a folder of the same name under the app's own files
        // directory.
        if (StorageUtils.getAvailableStorageKb() != -1) {
            PathConfig.rootDir = Environment.getExternalStorageDirectory()
                    + File.separator + "iDoWeather";
            PathConfig.themeZipDir = PathConfig.rootDir + File.separator + "themeZip/";
        } else if (StorageUtils.getAvailableStorageKb() != -1) {
            PathConfig.rootDir = AppContext.getContext().getFilesDir().getPath()
                    + File.separator + "iDoWeather";
        } else {
            PathConfig.rootDir = AppContext.getContext().getFilesDir().getPath()
                    + File.separator + "iDoWeather";
        }

        // Every path below derives from rootDir, so the branch above must set it first;
        // themeZipDir is recomputed here so the fallback branches get it too.
        PathConfig.downloadDir = PathConfig.rootDir + File.separator + "download/";
        PathConfig.tempDir = PathConfig.rootDir + File.separator + "temp/";
        PathConfig.imageDir = PathConfig.rootDir + File.separator + "image/";
        PathConfig.dataDir = PathConfig.rootDir + File.separator + "data/";
        PathConfig.themeZipDir = PathConfig.rootDir + File.separator + "themeZip/";
        // Publishes the zip and image paths through the theme library's and helper's own static
        // fields, so a later change to PathConfig does not reach them.
        ThemeConstants.THEME_ZIP_PATH = PathConfig.themeZipDir;
        BTCThemeHelper.WALLPAPER_PATH = PathConfig.imageDir;

        PathConfig.weatherAssetsDir = "/data/data/" + packName + "/files/weather/theme/assets/";
        PathConfig.weatherThemeDir = "/data/data/" + packName + "/files/weather/theme/";
        PathConfig.weatherThemeNameListDir = "/data/data/" + packName + "/files/weather/themenamelist/";

        PathConfig.weatherPreviewsDir = "/data/data/" + packName + "/files/weather/previews/";

        // Each block creates a missing directory; mkdirs also builds missing parents, and its
        // boolean result is ignored.
        File themeDir = new File(PathConfig.themeDir);
        if (!themeDir.exists()) {
            themeDir.mkdirs();
        }

        File assetsDir = new File(PathConfig.themeAssetsDir);
        if (!assetsDir.exists()) {
            assetsDir.mkdirs();
        }
        File themeNameListDir = new File(PathConfig.themeNameListDir);
        if (!themeNameListDir.exists()) {
            themeNameListDir.mkdirs();
        }
        File advertDir = new File(PathConfig.advertDir);
        if (!advertDir.exists()) {
            advertDir.mkdirs();
        }

        File rootDir = new File(PathConfig.rootDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File downloadDir = new File(PathConfig.downloadDir);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        File tempDir = new File(PathConfig.tempDir);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File imageDir = new File(PathConfig.imageDir);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        File dataDir = new File(PathConfig.dataDir);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File themeZipDir = new File(PathConfig.themeZipDir);
        if (!themeZipDir.exists()) {
            themeZipDir.mkdirs();
        }

        File weatherThemeDir = new File(PathConfig.weatherThemeDir);
        if (!weatherThemeDir.exists()) {
            weatherThemeDir.mkdirs();
        }

        File weatherassetsDir = new File(PathConfig.weatherAssetsDir);
        if (!weatherassetsDir.exists()) {
            weatherassetsDir.mkdirs();
        }

        File weatherthemeNameListDir = new File(PathConfig.weatherThemeNameListDir);
        if (!weatherthemeNameListDir.exists()) {
            weatherthemeNameListDir.mkdirs();
        }

        // Must follow the instance assignment above, since it passes the static instance.
        LocaleUtils.setLocale(BTCApplication.instance);

        analytics = AnalyticsOne.getInstance(this);
    }

    /**
     * Reads the ad ids from AppConfig only while either is unset, builds the NativeAD once, then
     * requests adCount ads; each later call issues a new request on the same object.
     */
    public final void loadNativeAd() {
        if (nativeAd == null) {
            if ((adAppId == null) || (adPosId == null)) {
                adAppId = AppConfig.appId;
                adPosId = AppConfig.placementId;
            }
            nativeAd = new NativeAD(this, adAppId, adPosId, new NativeAD.NativeAdListener() {

                @Override
                public final void onADLoaded(List<NativeADDataRef> list) {
                    // The first list delivered becomes the shared list itself and later deliveries
                    // are appended into it, so a batch of 3 followed by another of 3 leaves 6
                    // entries.
                    if (nativeAdList == null) {
                        nativeAdList = list;
                    } else {
                        nativeAdList.addAll(list);
                    }
                }

                @Override
                public final void onNoAD(int errorCode) {
                }

                @Override
                public final void onADStatusChanged(NativeADDataRef nativeADDataRef) {
                }
            });
        }
        nativeAd.loadAD(adCount);
    }

    /**
     * Null until onCreate has run.
     */
    public static BTCApplication getInstance() {
        return instance;
    }

    public static AnalyticsOne getAnalytics() {
        return analytics;
    }

    @Override
    public void onLowMemory() {
        // Asks the VM for a collection before passing the event on.
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
