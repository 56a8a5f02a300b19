package com.ralrotro.beautify.center.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson helper for building typed lists from JSON arrays and for
 * looking up i18n translations from the tab-config JSON structure.
 */
public final class JsonUtils {

    /**
     * Parses a JSON array string into a typed list.
     *
     * @param json    JSON array string
     * @param <T>     element type
     * @param clazz   Gson target class for each element
     * @return list of parsed objects
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        // Throws if the JSON is not an array; callers catch this.
        List<T> result = new ArrayList<>();
        JsonArray array = new JsonParser().parse(json).getAsJsonArray();
        for (JsonElement element : array) {
            result.add(new Gson().fromJson(element, clazz));
        }
        return result;
    }

    /**
     * Looks up an i18n translation in the tab-config JSON structure.
     * Expected structure: {@code {"section": {"locale": "translation"}}}
     *
     * @param json    full i18n JSON string
     * @param key     section key (e.g. "tab")
     * @param locale  locale tag (e.g. "pt_BR")
     * @return the localized string, or the original key if not found
     */
    public static String lookupTranslation(String json, String key, String locale) {
        // A null or absent key makes root.get return null, and the resulting exception sends the
        // lookup to the key fallback.
        JsonObject root = new Gson().fromJson(json, JsonObject.class);
        String value;
        try {
            value = root.get(key).getAsJsonObject().get(locale).getAsString();
            // An absent locale entry also throws here, returning the key unchanged.
            return value.equals("") ? key : value; // fall back to key if empty
        } catch (Exception e) {
            e.printStackTrace();
            return key;
        }
    }
}
