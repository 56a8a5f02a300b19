/*
 * Splash screen that shows a SplashAd and then opens ThemeMain. The five-second countdown, the
 * skip button and an ad failure all ask to move on through navigateToMain. isActive turns that
 * into a two-step gate with onResume and onPause, so a request made while paused, or before the
 * first onResume, is held and carried out at the next onResume. Splash events are reported through
 * ThemeStats.
 */
package com.elbelix.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.elbelix.config.LocaleUtils;
import com.elbelix.config.ResourceIds;
import com.elbelix.stats.ThemeStats;
import com.elbelix.page.ThemeMain;

public class AdsSplashActivity extends Activity implements View.OnClickListener {
    /**
     * Gate for navigateToMain: when false, a call only sets it true; when true, a call opens
     * ThemeMain. For example, on first launch onCreate's call sets it, and onResume's call then
     * navigates.
     */
    private boolean isActive = false;

    private TextView skipView;
    private int countdownSeconds = 5;
    private Handler countdownHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // From 5, the ticks show 4, 3, 2 and 1 on the skip label. The fifth tick reaches zero
            // and asks to navigate, about five seconds after onCreate.
            AdsSplashActivity.this.countdownSeconds--;
            if (AdsSplashActivity.this.countdownSeconds > 0) {
                AdsSplashActivity.this.skipView.setText(getString(ResourceIds.strings.ads_skip, AdsSplashActivity.this.countdownSeconds));
                sendEmptyMessageDelayed(0, 1000);
            } else {
                navigateToMain();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch no countdown or pull report starts, and the move to ThemeMain happens at
        // the first onResume, though the ad is still requested below.
        if (LocaleUtils.isFirstLaunch()) {
            navigateToMain();
        } else {
            countdownHandler.sendEmptyMessageDelayed(0, 1000);
            ThemeStats.reportSplashPull();
        }

        setContentView(ResourceIds.layouts.ads_splash_layout);

        RelativeLayout adsParent = this.findViewById(ResourceIds.ids.ads_layout);
        SplashAdListener listener = new SplashAdListener() {
            @Override
            public void onAdDismissed() {
            }

            @Override
            public void onAdFailed(String reason) {
                ThemeStats.reportSplashPullFailed();
                AdsSplashActivity.this.navigateToMain();
            }

            @Override
            public void onAdPresent() {
                ThemeStats.reportSplashPullSucceed();
                skipView.setVisibility(View.VISIBLE);
                skipView.setText(getString(ResourceIds.strings.ads_skip, countdownSeconds));
            }

            @Override
            public void onAdClick() {
                ThemeStats.reportSplashClicked();
            }
        };

        new SplashAd(this, adsParent, listener, "YOUR_BAIDU_AD_PLACE_ID", true);

        skipView = this.findViewById(ResourceIds.ids.ads_skip);
        skipView.setOnClickListener(this);
    }

    private void navigateToMain() {
        if (isActive) {
            Intent intent = new Intent(AdsSplashActivity.this, ThemeMain.class);
            AdsSplashActivity.this.startActivity(intent);
            finish();
        } else {
            isActive = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Carries out a request made while paused; otherwise it only arms the gate, which the next
        // line keeps armed.
        navigateToMain();
        isActive = true;
    }

    @Override
    public void onClick(View v) {
        ThemeStats.reportSplashSkip();
        navigateToMain();
    }
}
