// A plain stand-in for the Baidu ad SDK's com.baidu.mobads.SplashAdListener (an ad service, not
// rebuilt): what a splash ad reports.
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick();
}
