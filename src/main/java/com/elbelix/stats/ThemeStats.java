/*
 * Sends app events to MobclickAgent. Launch, apply, install and download events carry a shared map
 * of country, language and pkg. Each of them also fires a one-time first-time event, guarded by a
 * LocaleUtils flag that is cleared before the event is sent. The download-finish, cancel and
 * failure events and the center and share events pass AppContext.getEventParams() directly. The
 * splash ad events send only an event id.
 */
package com.elbelix.stats;

import com.zenvivel.util.AppContext;
import com.elbelix.config.LocaleUtils;
import com.elbelix.utils.RegionUtils;
import com.elbelix.utils.ThemeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public final class ThemeStats {

    private static HashMap<String, String> commonParams = new HashMap<String, String>();

    /**
     * Built on first use and then reused for the life of the process, so a later locale change is
     * not picked up. The cached map itself is returned, so methods that add keys copy it first, as
     * apply, install and download do.
     */
    private static Map<String, String> getCommonParams() {
        if (commonParams.isEmpty()) {
            commonParams.put("country", RegionUtils.getLocale().getCountry());
            commonParams.put("language", RegionUtils.getLocale().getLanguage());
            commonParams.put("pkg", AppContext.getEventParams());
        }
        return commonParams;
    }

    public static void reportLaunch() {
        // The event id depends on whether com.zenvivel.flashlockscreen is installed.
        String eventId = ThemeUtils.isPackageInstalled("com.zenvivel.flashlockscreen") ? "launch_install"
                : "launch_uninstall";
        MobclickAgent.onEvent(AppContext.getContext(), eventId, getCommonParams());
        // The flag is cleared before the first-time event is sent, so the first-time event is
        // attempted at most once even if sending throws. The installed check is repeated for its
        // id.
        if (LocaleUtils.isFirstLaunch()) {
            LocaleUtils.markLaunchDone();
            String firstId = ThemeUtils.isPackageInstalled("com.zenvivel.flashlockscreen") ? "launch_firstTime_install"
                    : "launch_firstTime_uninstall";
            MobclickAgent.onEvent(AppContext.getContext(), firstId, getCommonParams());
        }
    }

    public static void reportApply(String applyType) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.putAll(getCommonParams());
        param.put("apply_type", applyType);
        // Overwrites the pkg value copied from the common map with a fresh call to getEventParams.
        param.put("pkg", AppContext.getEventParams());
        MobclickAgent.onEvent(AppContext.getContext(), "apply", param);
        if (LocaleUtils.isFirstApply()) {
            LocaleUtils.markApplyDone();
            MobclickAgent.onEvent(AppContext.getContext(), "apply_firstTime", getCommonParams());
        }
    }

    public static void reportInstall(String installType) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.putAll(getCommonParams());
        param.put("install_type", installType);
        param.put("pkg", AppContext.getEventParams());
        MobclickAgent.onEvent(AppContext.getContext(), "install", param);
        if (LocaleUtils.isFirstInstall()) {
            LocaleUtils.markInstallDone();
            // Unlike apply and download, the first-time install event sends the full param map,
            // including install_type and pkg.
            MobclickAgent.onEvent(AppContext.getContext(), "install_firstTime", param);
        }
    }

    public static void reportDownload(String downloadType) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.putAll(getCommonParams());
        param.put("download_type", downloadType);
        param.put("pkg", AppContext.getEventParams());
        MobclickAgent.onEvent(AppContext.getContext(), "download", param);
        if (LocaleUtils.isFirstDownload()) {
            LocaleUtils.markDownloadDone();
            MobclickAgent.onEvent(AppContext.getContext(), "download_firstTime", getCommonParams());
        }
    }

    public static void reportDownloadFinish() {
        // The event-params value is passed as the third argument on its own, not inside a map.
        MobclickAgent.onEvent(AppContext.getContext(), "downloadFinish", AppContext.getEventParams());
    }

    public static void reportDownloadCancel() {
        MobclickAgent.onEvent(AppContext.getContext(), "downloadCancel", AppContext.getEventParams());

    }

    public static void reportDownloadFailure() {
        MobclickAgent.onEvent(AppContext.getContext(), "downloadFailure", AppContext.getEventParams());

    }

    public static void reportCenterShow() {
        MobclickAgent.onEvent(AppContext.getContext(), "center_show", AppContext.getEventParams());

    }

    public static void reportPanelShare() {
        MobclickAgent.onEvent(AppContext.getContext(), "panel_share", AppContext.getEventParams());

    }

    /**
     * The splash events use the two-argument onEvent, with no parameters attached.
     */
    public static void reportSplashPull() {
        MobclickAgent.onEvent(AppContext.getContext(), "DU_pull_splash_data");

    }

    public static void reportSplashPullSucceed() {
        MobclickAgent.onEvent(AppContext.getContext(), "DU_pull_splash_succeed");
    }

    public static void reportSplashPullFailed() {
        MobclickAgent.onEvent(AppContext.getContext(), "DU_pull_splash_failed");
    }

    public static void reportSplashClicked() {
        MobclickAgent.onEvent(AppContext.getContext(), "DU_splash_clicked");
    }

    public static void reportSplashSkip() {
        MobclickAgent.onEvent(AppContext.getContext(), "DU_splash_skip");
    }
}
