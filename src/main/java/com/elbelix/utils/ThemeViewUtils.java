package com.elbelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

public final class ThemeViewUtils {

    /**
     * Lays the preview images of theme.xml (asset names) into the container, each scaled to the
     * given height with its own aspect ratio and marginPx before it and after the last.
     */
    public static void layoutImages(int height, int marginPx, LinearLayout container) {
        container.removeAllViews();
        Context context = container.getContext();
        for (int i = 0; i < ThemeUtils.currentTheme.previews.size(); i++) {
            Bitmap bitmap = null;
            try {
                InputStream in = context.getAssets().open(ThemeUtils.currentTheme.previews.get(i));
                bitmap = BitmapFactory.decodeStream(in);
                // An asset that fails to open or decode gets no view and is skipped.
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                continue;
            }
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    bitmap.getWidth() * height / bitmap.getHeight(), height);
            params.leftMargin = marginPx;
            // The right margin goes only on the last index. If that asset is skipped, no image
            // gets one.
            if (i == ThemeUtils.currentTheme.previews.size() - 1) {
                params.rightMargin = marginPx;
            }
            container.addView(image, params);
        }
    }
}
