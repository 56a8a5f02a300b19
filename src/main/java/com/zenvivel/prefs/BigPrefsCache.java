/*
 * Holds a handle to a private SharedPreferences file whose name is AppConfig.appPrefix plus
 * "_big". init opens that file. At class load it also looks up the apply method of
 * SharedPreferences.Editor by reflection. prefs stays null until init has run.
 */
package com.zenvivel.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvivel.config.AppConfig;
import com.zenvivel.reflect.ReflectUtils;
import com.zenvivel.util.AppContext;

import java.lang.reflect.Method;

/**
 * 用来存放尺寸比较大数据的缓存
 */
public class BigPrefsCache {
    static final String prefsName = AppConfig.appPrefix + "_big";

    static SharedPreferences prefs = null;
    static Method applyMethod;

    static {
        // ReflectUtils.loadClass returns null when the class cannot be found, and applyMethod is
        // then left null.
        Class<?> cls = ReflectUtils.loadClass(ClassLoader.getSystemClassLoader(), "android.content.SharedPreferences$Editor");
        if (cls != null) {
            applyMethod = ReflectUtils.findMethod(cls, "apply");
        } else {
            applyMethod = null;
        }
    }

    public static void init() {
        synchronized (BigPrefsCache.class) {
            prefs = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

}
