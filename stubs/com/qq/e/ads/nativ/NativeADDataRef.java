// A plain stand-in for the GDT native ad SDK's com.qq.e.ads.nativ.NativeADDataRef (an ad service,
// not rebuilt): one ad whose values are made from the app id, the position id and its index; its
// exposures and clicks are counted. Its image addresses are on this machine, where none is served.
package com.qq.e.ads.nativ;

import android.view.View;

public class NativeADDataRef {
    private final String mAppId;
    private final String mPosId;
    private final int mIndex;
    public int exposureCount;
    public int clickCount;

    NativeADDataRef(String appId, String posId, int index) {
        mAppId = appId;
        mPosId = posId;
        mIndex = index;
    }

    public boolean isAPP() {
        return mIndex % 2 == 0;
    }

    public int getAPPScore() {
        return mIndex % 5 + 1;
    }

    public int getAPPStatus() {
        return 0;
    }

    public String getTitle() {
        return "Ad " + mIndex + " (" + mPosId + ")";
    }

    public String getDesc() {
        return "Ad " + mIndex + " of " + mAppId;
    }

    public String getIconUrl() {
        return "http://localhost:16070/ad/" + mPosId + "/icon" + mIndex + ".png";
    }

    public String getImgUrl() {
        return "http://localhost:16070/ad/" + mPosId + "/img" + mIndex + ".png";
    }

    public long getDownloadCount() {
        return 1000L * (mIndex + 1);
    }

    public double getAPPPrice() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    /**
     * Only counted here, unlike the SDK, which reports each exposure to its ad service.
     */
    public void onExposured(View view) {
        exposureCount++;
    }

    public void onClicked(View view) {
        clickCount++;
    }
}
