/*
 * Provides one shared decode options object. Because it is shared, a field that one caller changes
 * applies to every later decode that uses it.
 */
package com.zenvivel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * BitmapFactory.Options，默认的ARGB_8888为每个像素点占用4个byte(32bit-红色、绿色、蓝色和透明度分量)
 * 所以对于图片质量要求不那么高的可以压缩为RGB565，这个格式每个像素点占用2个byte
 * 改变了色彩的表示，从而达到了节省一半空间的效果
 */
public final class BitmapDecodeOptions {
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        // RGB_565 has no alpha channel, so any transparency in the source image is lost.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }
}
