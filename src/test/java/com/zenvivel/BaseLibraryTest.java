package com.zenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvivel.config.AppConfig;
import com.zenvivel.core.AppInit;
import com.zenvivel.core.AppInitConfig;
import com.zenvivel.prefs.PrefsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitConfig config = new AppInitConfig();
        config.application = app;
        config.logTag = "Test";
        config.packageName = "pkg.events";
        config.moduleName = "module";
        AppInit.init(config);
    }

    @Test
    public void prefsCacheWritesThroughAndCachesDefaults() {
        SharedPreferences file = app.getSharedPreferences(AppConfig.appPrefix + "_pref", Context.MODE_PRIVATE);
        PrefsCache.putString("k", "v");
        ShadowLooper.idleMainLooper();
        assertEquals("v", file.getString("k", null));
        assertEquals("v", PrefsCache.getString("k", "d"));

        PrefsCache.writeString("memOnly", "x", false);
        assertEquals("x", PrefsCache.getString("memOnly", null));
        assertFalse(file.contains("memOnly"));

        assertEquals("first", PrefsCache.getString("missing", "first"));
        assertEquals("first", PrefsCache.getString("missing", "second"));

        PrefsCache.putBoolean("b", false);
        assertFalse(PrefsCache.getBoolean("b", true));
        assertFalse(file.getBoolean("b", true));
    }
}
