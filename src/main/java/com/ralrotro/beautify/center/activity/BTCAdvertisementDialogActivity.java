/*
 * Shows one native ad in a dialog-style screen with a confirm button. onCreate picks an ad from
 * the application's static nativeAdList, loads its image into dialogImage, reports the exposure
 * and logs a view event. When that list is null or empty, it calls loadNativeAd on the application
 * instead and shows no ad. onClick passes image taps to the chosen ad and closes the screen on
 * confirm, and onDestroy drops the ad reference.
 */
package com.ralrotro.beautify.center.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.R;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.Random;

@SuppressLint("NewApi")
public class BTCAdvertisementDialogActivity extends BTCBaseActivity {

    public ImageView dialogImage;
    public Button confirmButton;
    /**
     * Stays null unless onCreate finds a non-empty list; every later use checks for null first.
     */
    private NativeADDataRef adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btc_activity_advertisement_dialog);
        try {
            dialogImage = findViewById(R.id.iv_custom_dialog);
            confirmButton = findViewById(R.id.btn_comfirm);
            // The activity itself listens to both the button and the image, so onClick tells them
            // apart by view id.
            confirmButton.setOnClickListener(this);
            if(BTCApplication.nativeAdList !=null && !BTCApplication.nativeAdList.isEmpty()){
                int position = 0;
                // With one ad the index stays 0. Otherwise it is drawn from 0 to size-1; for
                // example, 5 ads give an index from 0 to 4.
                if(BTCApplication.nativeAdList.size() != 1)
                    position = new Random().nextInt(BTCApplication.nativeAdList.size());

                if(position < BTCApplication.nativeAdList.size()) {
                    adData = BTCApplication.nativeAdList.get(position);
                }else{
                    BTCApplication.getInstance().loadNativeAd();
                }
            }else{
                BTCApplication.getInstance().loadNativeAd();
            }
            if (adData != null) {
                BTCApplication.query.id(dialogImage).image(adData.getImgUrl(),true,true);
                // When the ad's progress value is below 100, a default drawable is set as the
                // image's background.
                if (adData.getProgress() < 100) {
                    dialogImage.setBackground(getResources().getDrawable(R.drawable.btc_img_dialog_default_ralrotro));
                }
                adData.onExposured(dialogImage);
                BTCApplication.query.id(dialogImage).clicked(this);
                BTCApplication.getInstance().getAnalytics().capture("NativeAds_view");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.iv_custom_dialog) {
            if (adData != null) {
                adData.onClicked(v);
                BTCApplication.getInstance().getAnalytics().capture("NativeAds_click");
            }
        }else if(id== R.id.btn_comfirm){
            BTCApplication.getInstance().getAnalytics().capture("dialog_used_ok");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if(adData!=null){
            adData = null;
        }
        super.onDestroy();
    }
}
