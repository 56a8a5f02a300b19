// A plain stand-in for the Baidu ad SDK's com.baidu.mobads.SplashAd (an ad service, not rebuilt):
// puts a plain placeholder view into the container and reports onAdPresent on the next main-loop
// turn (onAdFailed when the place id is empty); a click on the placeholder reports onAdClick.
package com.baidu.mobads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {

    public SplashAd(Activity activity, final ViewGroup adsParent, final SplashAdListener listener,
            final String adPlaceId, boolean canClick) {
        final View placeholder = new View(activity);
        placeholder.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        if (canClick) {
            placeholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick();
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adPlaceId)) {
                    listener.onAdFailed("empty ad place id");
                    return;
                }
                adsParent.addView(placeholder, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdPresent();
            }
        });
    }
}
