package com.ralrotro.beautify.center.bean;

/**
 * A tab entry loaded from the tab configuration JSON.
 *
 * <p>Fields are populated by Gson deserialization and then post-processed
 * by {@link com.ralrotro.beautify.center.tab.TabRepository} to replace
 * {@code titleKey} with the translated label for the device's current locale.
 */
public class BTCTitleBeanResp {

    /** JSON key for this entry, resolved to a localised label. */
    public String titleKey;

    /**
     * Copied unchanged from the tab JSON; only titleKey is rewritten after parsing.
     */
    public String loadUrl;

    public BTCTitleBeanResp(String titleKey, String loadUrl) {
        this.titleKey = titleKey;
        this.loadUrl = loadUrl;
    }

    /**
     * The no-argument constructor is kept for Gson deserialization.
     */
    public BTCTitleBeanResp() {
    }
}
