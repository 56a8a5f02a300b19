/*
 * Checks where TabRepository gets its tabs and the locale helpers its titles depend on. With
 * PrefsCache cleared, tabs come from the bundled assets: three tabs and timestamp 1. A tabJson
 * value in PrefsCache replaces them, and JSON that does not parse yields null for both the tabs
 * and the timestamp. Title keys are translated through JsonUtils.lookupTranslation against the
 * device's locale tag.
 */
package com.ralrotro.beautify.center.tab;

import static org.junit.Assert.*;

import com.ralrotro.beautify.center.CenterTestHelper;
import com.ralrotro.beautify.center.bean.BTCTitleBeanResp;
import com.ralrotro.beautify.center.util.JsonUtils;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.zenvivel.prefs.PrefsCache;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where the tabs come from and how their titles are translated. */
@RunWith(RobolectricTestRunner.class)
public class TabRepositoryTest {
    /**
     * Built before setUp clears PrefsCache, so loadTabs must read the cache on each call, as the
     * second load in the first test relies on.
     */
    private final TabRepository repository = new TabRepository(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        CenterTestHelper.clearPrefsCache();
    }

    @Test
    public void assetTabsUnlessTheCacheHoldsOthers() {
        List<BTCTitleBeanResp> tabs = repository.loadTabs();
        assertEquals(3, tabs.size());
        assertEquals("Lock screens", tabs.get(1).titleKey);
        assertEquals("1", repository.getTimestamp());

        PrefsCache.putString("tabJson", "{\"list\":[{\"titleKey\":\"k\",\"loadUrl\":\"u\"}],\"i18n\":{}}");
        tabs = repository.loadTabs();
        assertEquals(1, tabs.size());
        assertEquals("k", tabs.get(0).titleKey);
        assertEquals("u", tabs.get(0).loadUrl);
        // Cached JSON with no timestamp field is expected to report 0.
        assertEquals("0", repository.getTimestamp());

        PrefsCache.putString("tabJson", "not json");
        assertNull(repository.loadTabs());
        assertNull(repository.getTimestamp());
        // JSON with no list parses to null, not to an empty list.
        assertNull(TabRepository.parseTabJson("{\"i18n\":{}}"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDeviceGetsChineseTitles() {
        assertEquals("推荐", repository.loadTabs().get(0).titleKey);
        assertEquals("zh_CN", LocaleUtils.getLocaleTag());
        assertTrue(LocaleUtils.isChineseCountry());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void localeTagAndChineseChecks() {
        assertEquals("zh_TW", LocaleUtils.getLocaleTag());
        assertTrue(LocaleUtils.isChineseLanguage());
        assertFalse(LocaleUtils.isChineseCountry());
        // Only zh_CN gets translated titles; zh_TW keeps the raw key tab_recommend even though its
        // language is Chinese.
        assertEquals("tab_recommend", repository.loadTabs().get(0).titleKey);
    }

    @Test
    public void lookupTranslationFallsBackToTheKey() {
        String i18n = "{\"k\":{\"en_US\":\"K\",\"zh_CN\":\"\"}}";
        // The key itself comes back when the locale is absent, the translation is empty, the key
        // is unknown or the locale is null.
        assertEquals("K", JsonUtils.lookupTranslation(i18n, "k", "en_US"));
        assertEquals("k", JsonUtils.lookupTranslation(i18n, "k", "pt_BR"));
        assertEquals("k", JsonUtils.lookupTranslation(i18n, "k", "zh_CN"));
        assertEquals("x", JsonUtils.lookupTranslation(i18n, "x", "en_US"));
        assertEquals("k", JsonUtils.lookupTranslation(i18n, "k", null));
    }
}
