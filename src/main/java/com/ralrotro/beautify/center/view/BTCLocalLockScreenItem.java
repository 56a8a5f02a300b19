package com.ralrotro.beautify.center.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Preview image of a local lock-screen theme item.
 */
public class BTCLocalLockScreenItem extends ImageView {

    /**
     * The two-argument constructor is the one layout inflation calls for this view.
     */
    public BTCLocalLockScreenItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
