/*
 * Holds one native ad entry as public fields, set either one at a time after the empty constructor
 * or all together through the full constructor; it has no behaviour of its own.
 */
package com.ralrotro.beautify.center.bean;

public class BTCNativeAdverserBean {
    public boolean isApp;
    public int appScore;
    public int appStatus;
    public long downloadCount;
    public String desc;
    public String iconUrl;
    public String imgUrl;
    public String type;
    public String elementId;
    public String title;
    public String appPrice;

    public BTCNativeAdverserBean() {
    }

    /**
     * Arguments come in a different order from the field declarations, so callers must follow this
     * signature rather than the field list.
     */
    public BTCNativeAdverserBean(String type, String elementId, boolean isApp, int appScore, int appStatus, String title, String desc, String iconUrl, String imgUrl, long downloadCount, String appPrice) {
        this.type = type;
        this.elementId = elementId;
        this.isApp = isApp;
        this.appScore = appScore;
        this.appStatus = appStatus;
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imgUrl = imgUrl;
        this.downloadCount = downloadCount;
        this.appPrice = appPrice;
    }
}
