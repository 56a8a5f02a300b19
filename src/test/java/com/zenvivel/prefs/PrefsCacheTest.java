/*
 * Tests PrefsCache, a map held in memory in front of SharedPreferences, and its companion
 * BigPrefsCache, both opened by AppInit.init. setUp runs init again with the Robolectric
 * application before every test. The backing files are named from AppConfig.appPrefix with _pref
 * and _big suffixes.
 */
package com.zenvivel.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenvivel.config.AppConfig;
import com.zenvivel.core.AppInit;
import com.zenvivel.core.AppInitConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsCacheTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitConfig config = new AppInitConfig();
        config.application = app;
        AppInit.init(config);
    }

    @Test
    public void initOpensBothPreferenceFiles() {
        assertNotNull(PrefsCache.prefs);
        assertNotNull(BigPrefsCache.prefs);
        BigPrefsCache.prefs.edit().putString("big", "1").commit();
        assertEquals("1", app.getSharedPreferences(AppConfig.appPrefix + "_big", Context.MODE_PRIVATE)
                .getString("big", null));
    }

    @Test
    public void writesReachTheFileUnlessCommitIsFalse() {
        SharedPreferences file = app.getSharedPreferences(AppConfig.appPrefix + "_pref", Context.MODE_PRIVATE);
        PrefsCache.putString("k", "v");
        assertEquals("v", file.getString("k", null));
        assertEquals("v", PrefsCache.getString("k", "d"));

        // Passing false keeps the value in the map only, so getString returns it while the file
        // never holds the key.
        PrefsCache.writeString("memOnly", "x", false);
        assertEquals("x", PrefsCache.getString("memOnly", null));
        assertFalse(file.contains("memOnly"));

        // false is stored, not taken as absent: both the cache and the file return it over a true
        // default.
        PrefsCache.putBoolean("b", false);
        assertFalse(PrefsCache.getBoolean("b", true));
        assertFalse(file.getBoolean("b", true));
    }

    @Test
    public void writesFromSeveralThreadsAllStayInTheCache() throws Exception {
        // Reads the private cache map by reflection so its entries can be counted directly.
        Field field = PrefsCache.class.getDeclaredField("cache");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        int before = cache.size();
        Thread[] writers = new Thread[4];
        for (int t = 0; t < writers.length; t++) {
            // Four threads write disjoint ranges of 25000 keys each (0 to 24999, 25000 to 49999,
            // and so on), so any lost write leaves the map short of before + 100000.
            final int first = t * 25000;
            writers[t] = new Thread(() -> {
                for (int i = first; i < first + 25000; i++) {
                    PrefsCache.writeString("key" + i, "v", false);
                }
            });
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        assertEquals(before + 100000, cache.size());
    }

    @Test
    public void aDefaultOfAMissingKeyIsNotTakenForAStoredValue() {
        // Looking up a missing key must not cache the default: a second lookup with another
        // default returns that other default.
        assertEquals("first", PrefsCache.getString("missing", "first"));
        assertEquals("second", PrefsCache.getString("missing", "second"));
    }
}
