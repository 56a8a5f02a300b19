package com.ralrotro.beautify.center.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Preview image of a local wallpaper item.
 */
public class BTCLocalWallPaperItem extends ImageView {

    /**
     * The two-argument constructor is the one layout inflation calls for this view.
     */
    public BTCLocalWallPaperItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
