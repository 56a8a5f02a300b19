/*
 * Keeps a synchronized in-memory map in front of a private SharedPreferences file whose name is
 * AppConfig.appPrefix plus "_pref". init must run before any get or put, because prefs is null
 * until then. Reads try the map first and fall back to prefs. Writes skip a value equal to the
 * stored one, update the map, then edit prefs under the class lock and pass the editor to
 * commitEditor. The class lock guards each prefs access, while the map does its own locking.
 */
package com.zenvivel.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenvivel.config.AppConfig;
import com.zenvivel.reflect.ReflectUtils;
import com.zenvivel.thread.TaskExecutor;
import com.zenvivel.util.AppContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PrefsCache {
    static final String prefsName = AppConfig.appPrefix + "_pref";

    static SharedPreferences prefs = null;
    /**
     * commitEditor only tests this for null; the write itself calls editor.apply directly.
     */
    static Method applyMethod;

    static {
        Class<?> cls = ReflectUtils.loadClass(ClassLoader
                .getSystemClassLoader(),
                "android.content.SharedPreferences$Editor");
        if (cls != null) {
            applyMethod = ReflectUtils.findMethod(cls, "apply");
        } else {
            applyMethod = null;
        }
    }

    public static void init() {
        synchronized (PrefsCache.class) {
            prefs = AppContext.getContext().getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void commitEditor(final SharedPreferences.Editor editor) {
        if (editor != null) {
            // When the apply method was found, apply writes asynchronously. Otherwise commit,
            // which writes to disk before returning, is moved to a background task. A null editor
            // is ignored.
            if (applyMethod != null) {
                editor.apply();
            } else {
                TaskExecutor.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        editor.commit();
                    }
                });
            }
        }
    }

    /**
     * The String and boolean accessors share this map under the same keys. Values are cached on
     * every write, and getString also caches values it finds in prefs.
     */
    private static Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * A cached null is treated as a miss, and a default is not cached, so a missing key is read
     * from prefs every time.
     */
    public static String getString(String key, String defValue) {
        Object obj = cache.get(key);
        String val;
        if (obj != null) {
            val = obj.toString();
        } else {
            synchronized (PrefsCache.class) {
                val = prefs.getString(key, defValue);
                if (prefs.contains(key)) {
                    cache.put(key, val);
                }
            }
        }
        return val;
    }

    public static void putString(String key, String value) {
        writeString(key, value, true);
    }

    /**
     * putString calls this with commit true. With commit false the editor is never committed, so
     * only the map holds the new value.
     */
    public static void writeString(String key, String value, boolean commit) {
        // A write is skipped only when the key already exists and its stored string equals value.
        // For example, writing "x" over "x" returns at once, while writing null always goes ahead.
        if (contains(key)) {
            String old = getString(key, null);
            if (old != null && old.equals(value)) {
                return;
            }
        }
        // The map is updated before prefs, so another thread can read the new value before it
        // reaches prefs.
        cache.put(key, value);
        synchronized (PrefsCache.class) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            if (commit) {
                commitEditor(editor);
            }
        }
    }

    /**
     * Unlike getString, a value read from prefs is not put in the map, so each miss reads prefs
     * again.
     */
    public static boolean getBoolean(String key, boolean defVal) {
        boolean val;
        Object value = cache.get(key);
        if (value != null) {
            val = (Boolean) value;
        } else {
            synchronized (PrefsCache.class) {
                val = prefs.getBoolean(key, defVal);
            }
        }
        return val;
    }

    public static void putBoolean(String key, boolean value) {
        // Same rule as writeString: if the key exists and already holds this boolean, nothing is
        // written.
        if (contains(key)) {
            boolean old = getBoolean(key, false);
            if (old == value) {
                return;
            }
        }
        cache.put(key, value);
        synchronized (PrefsCache.class) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            commitEditor(editor);
        }

    }

    /**
     * A key counts as present when it is in the map, even if it was written there with commit
     * false and never reached prefs.
     */
    private static boolean contains(String key) {
        boolean present;
        if (cache.containsKey(key)) {
            present = true;
        } else {
            synchronized (PrefsCache.class) {
                present = prefs.contains(key);
            }
        }
        return present;
    }
}
