package com.ralrotro.beautify.center.tab;

import android.content.Context;

import com.zenvivel.prefs.PrefsCache;
import com.ralrotro.beautify.center.bean.BTCTitleBeanResp;
import com.ralrotro.beautify.center.util.JsonUtils;
import com.ralrotro.beautify.center.util.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads the tab configuration from the preferences cache
 * (key: tabJson), falling back to the asset file assets/tab.json when
 * the cache is empty. The JSON format is:
 *
 * <pre>
 * {
 *   "list": [{"titleKey": "...", "loadUrl": "..."}],
 *   "i18n": {"titleKey": {"locale": "..."}},
 *   "timestamp": "..."
 * }
 * </pre>
 *
 * All titleKeys are replaced by their translation for the device's
 * current locale (via {@link LocaleUtils}).
 */
public final class TabRepository {

    /** Cache key for raw tab JSON. */
    public String cacheKey = "tabJson";

    /** Context used to read the asset fallback. */
    private Context context;

    /**
     * The context is kept for reading the asset fallback, so an application context avoids holding
     * an activity past its life.
     */
    public TabRepository(Context context) {
        this.context = context;
    }

    /** Reads the raw JSON string from the preferences cache. */
    private String readCache() {
        return PrefsCache.getString(cacheKey, "");
    }

    /**
     * Returns the timestamp field from the tab JSON, or "0" if absent,
     * or null if the JSON cannot be read.
     * Uses cached JSON if available, otherwise local asset JSON.
     */
    public final String getTimestamp() {
        // An empty cache string, and not null, triggers the asset fallback, since readCache
        // defaults to "".
        String json = readCache();
        if (json.isEmpty()) {
            json = readAssetTabJson();
        }
        try {
            JSONObject root = new JSONObject(json);
            // A missing timestamp yields "0", while unreadable JSON (including a null asset read)
            // yields null, so callers must treat the two cases differently.
            return root.has("timestamp") ? root.getString("timestamp") : "0";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads tab configurations from the cache (or local asset) and returns
     * them with translated titles.
     */
    public final List<BTCTitleBeanResp> loadTabs() {
        List<BTCTitleBeanResp> result = null;
        try {
            // Try cache first; fall back to local asset JSON.
            String json = readCache();
            if (json.isEmpty()) {
                json = readAssetTabJson();
            }
            // If both cache and asset reads fail, json is null and this throws, so loadTabs
            // returns null rather than an empty list.
            JSONObject root = new JSONObject(json);
            // getString on a nested array or object returns its JSON text, which is re-parsed
            // below.
            String listStr = root.getString("list");
            String i18nStr = root.getString("i18n");
            result = parseTabList(listStr, i18nStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a JSON array of tab objects and applies i18n translations.
     *
     * @param listStr tab list JSON array
     * @param i18nStr i18n translation object
     * @return translated tab list, or null on failure
     */
    private static List<BTCTitleBeanResp> parseTabList(String listStr, String i18nStr) {
        List<BTCTitleBeanResp> tabList = null;
        try {
            tabList = JsonUtils.parseList(listStr, BTCTitleBeanResp.class);
            // An empty list is returned as is, without touching the locale.
            if (tabList != null && !tabList.isEmpty()) {
                // If LocaleUtils.setLocale was never called, the tag is null, the lookup fails and
                // every titleKey stays untranslated.
                String locale = LocaleUtils.getLocaleTag();
                for (BTCTitleBeanResp bean : tabList) {
                    bean.titleKey = JsonUtils.lookupTranslation(i18nStr, bean.titleKey, locale);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabList;
    }

    /**
     * Parses raw tab JSON with i18n translation.
     *
     * @param json raw JSON string (list + i18n fields)
     * @return translated tab list, or null on failure
     */
    public static List<BTCTitleBeanResp> parseTabJson(String json) {
        // Same steps as loadTabs after reading the JSON, but for a string supplied by the caller,
        // such as a freshly downloaded config.
        List<BTCTitleBeanResp> tabList = null;
        try {
            JSONObject root = new JSONObject(json);
            String listStr = root.getString("list");
            String i18nStr = root.getString("i18n");
            tabList = JsonUtils.parseList(listStr, BTCTitleBeanResp.class);
            if (tabList != null && !tabList.isEmpty()) {
                String locale = LocaleUtils.getLocaleTag();
                for (BTCTitleBeanResp bean : tabList) {
                    bean.titleKey = JsonUtils.lookupTranslation(i18nStr, bean.titleKey, locale);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabList;
    }

    /** Reads the local asset tab.json as a UTF-8 string, or null on failure. */
    private String readAssetTabJson() {
        ByteArrayOutputStream bos = null;
        InputStream is = null;
        String outputString = null;
        try {
            is = this.context.getResources().getAssets().open("tab.json");
            // available() is used as the buffer size, at least 1024 bytes: a size of 0 would make
            // read return 0 without ending the loop.
            int size = Math.max(is.available(), 1024);
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[size];
            int len;
            while ((len = is.read(buff, 0, size)) != -1) {
                bos.write(buff, 0, len);
            }
            outputString = new String(bos.toByteArray(), "utf-8");
        } catch (Exception e) {
            // Any failure leaves the result null, which the callers' JSON parsing then rejects.
            outputString = null;
        } finally {
            try {
                // Both streams are closed in one try, so an exception closing bos skips closing
                // is.
                if (bos != null) {
                    bos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputString;
    }
}
