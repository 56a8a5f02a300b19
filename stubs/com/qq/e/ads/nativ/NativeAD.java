// A plain stand-in for the GDT native ad SDK's com.qq.e.ads.nativ.NativeAD (an ad service, not
// rebuilt): loadAD answers on the next main-loop turn with count ads made from the ids and their
// index, or with onNoAD when an id is empty.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeAD {
    /** The error code of onNoAD when the app or position id is empty. */
    private static final int NO_AD_EMPTY_ID = 501;

    private final String mAppId;
    private final String mPosId;
    private final NativeAdListener mListener;
    private int mLoaded;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        mAppId = appId;
        mPosId = posId;
        mListener = listener;
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mPosId)) {
                    mListener.onNoAD(NO_AD_EMPTY_ID);
                    return;
                }
                List<NativeADDataRef> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeADDataRef(mAppId, mPosId, mLoaded++));
                }
                mListener.onADLoaded(ads);
            }
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);
    }
}
