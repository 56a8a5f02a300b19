/*
 * Reports the device locale. getLocaleTag uses a locale stored by setLocale, so it returns null
 * until setLocale has run, while the two Chinese checks read the current configuration on each
 * call.
 */
package com.ralrotro.beautify.center.util;

import android.content.Context;

import com.zenvivel.util.AppContext;

import java.util.Locale;

public final class LocaleUtils {
    private static Locale locale;

    public static void setLocale(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    public static String getLocaleTag() {
        // Joins the language and the upper-cased country with an underscore; for example, pt and
        // BR give pt_BR.
        return locale != null ? locale.getLanguage() + "_" + locale.getCountry().toUpperCase() : null;
    }

    public static boolean isChineseLanguage() {
        return AppContext.getContext().getResources().getConfiguration().locale.getLanguage().toLowerCase().contains(Locale.CHINA.getLanguage().toLowerCase());
    }

    public static boolean isChineseCountry() {
        return AppContext.getContext().getResources().getConfiguration().locale.getCountry().equalsIgnoreCase(Locale.CHINA.getCountry());
    }

}
