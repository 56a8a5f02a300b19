/*
 * Checks the app's start-up state and its region and first-use flags under Robolectric. The first
 * test reads what ThemeApp's start left behind, then reruns onCreate with a Chinese SIM. The other
 * two tests empty the shared preference cache first, so values written by earlier tests cannot
 * decide their results.
 */
package com.elbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.elbelix.config.AppConfig;
import com.elbelix.config.LocaleUtils;
import com.elbelix.utils.RegionUtils;
import com.zenvivel.core.AppPaths;
import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThemeAppTest {

    /** PrefsCache keeps its values for the whole JVM; a fresh app starts with none. */
    static void freshPrefs() throws Exception {
        // Empties, in place and by reflection, the private static map named cache that sits behind
        // PrefsCache.
        Field cache = PrefsCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static ShadowTelephonyManager telephony(Context context) {
        return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void appStartRunsTheInitializerAndSetsChannelAndRegion() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ThemeApp);
        assertSame(app, AppContext.getContext());
        assertEquals(app.getPackageName(), AppContext.getEventParams());
        assertEquals("Sample App", AppContext.getAppDirName());
        // The base folder equals the files folder, so the app's config has writeToSdCard set to
        // false.
        assertEquals(app.getFilesDir().getPath(), AppPaths.baseDir);
        assertFalse(AppConfig.isYoupinChannel);
        assertFalse(AppConfig.isChina);

        // The region flags are computed in onCreate, so the SIM country is changed first and
        // onCreate is called again; "cn" then turns isChina on.
        telephony(app).setSimCountryIso("cn");
        app.onCreate();
        assertTrue(AppConfig.isChina);
    }

    @Test
    public void regionComesFromTheSimThenTheStoredIsoThenTheLocale() throws Exception {
        freshPrefs();
        Context context = RuntimeEnvironment.getApplication();
        // A SIM country is read first and stored, so after this check LocaleUtils returns "us".
        telephony(context).setSimCountryIso("us");
        assertFalse(RegionUtils.checkChinaRegion(context));
        assertEquals("us", LocaleUtils.getSimCountryIso());

        // With the SIM country empty, the stored iso decides the result; the upper-case "CN" still
        // counts as China.
        LocaleUtils.setSimCountryIso("CN");
        telephony(context).setSimCountryIso("");
        assertTrue(RegionUtils.checkChinaRegion(context));
        assertEquals("CN", RegionUtils.getCountryIso());

        // With the SIM saying "us", a Chinese locale does not make checkChinaRegion true, yet
        // isInChina reports true, so the two checks weigh the locale differently.
        telephony(context).setSimCountryIso("us");
        Configuration config = context.getResources().getConfiguration();
        config.locale = Locale.CHINA;
        context.getResources().updateConfiguration(config, null);
        assertFalse(RegionUtils.checkChinaRegion(context));
        assertTrue(RegionUtils.isInChina(context));
    }

    @Test
    public void eachFirstFlagHoldsUntilItsOwnMark() throws Exception {
        freshPrefs();
        // Each of the four first-use flags starts true on empty preferences and turns false only
        // after its own mark call; marking one flag leaves the others as they were.
        assertTrue(LocaleUtils.isFirstLaunch());
        LocaleUtils.markLaunchDone();
        assertFalse(LocaleUtils.isFirstLaunch());
        assertTrue(LocaleUtils.isFirstApply());
        assertTrue(LocaleUtils.isFirstDownload());
        assertTrue(LocaleUtils.isFirstInstall());
        LocaleUtils.markApplyDone();
        LocaleUtils.markDownloadDone();
        assertFalse(LocaleUtils.isFirstApply());
        assertFalse(LocaleUtils.isFirstDownload());
        assertTrue(LocaleUtils.isFirstInstall());
        LocaleUtils.markInstallDone();
        assertFalse(LocaleUtils.isFirstInstall());
    }
}
