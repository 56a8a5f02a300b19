/*
 * Converts between dp and px using the display density, and reports screen side lengths and the
 * status bar height. Density and side lengths are read from the default display on first use and
 * cached in static fields, where 0 means not read yet.
 */
package com.zenvivel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 获取手机相关屏幕信息
 */
public final class ScreenUtils {
	private static int cachedDisplayValue = 0;
    private static int shortSide = 0;
    private static int longSide = 0;
    static int cachedFirst = -1;
    static int cachedSecond = -1;
	private static float density = 0;
    private static Rect visibleFrame = new Rect();
    private static double cachedScale = 0;
    private static Integer cachedCount = 0;
	/**
	 * dp转换为px尺寸
	 *
	 * @param dp
	 * @return
	 */
	public static int dpToPx(int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 3dp gives
		// 4.5 + 0.5 = 5px.
		return (int) (dp * getDensity() + 0.5f);
	}

	private static float getDensity() {
		if (density == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;
		}
		return density;
	}

    /**
     * Orders width and height so that shortSide is never larger than longSide, whatever the
     * orientation. A 1920x1080 landscape reading gives short 1080 and long 1920.
     */
    private static synchronized void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        shortSide = metrics.widthPixels;
        longSide = metrics.heightPixels;
        if (longSide < shortSide) {
            int tmp = shortSide;
            shortSide = longSide;
            longSide = tmp;
        }

    }

    public static int getShortSide() {
        // Each side is read only while it is still 0, so once both are set, later changes to the
        // display metrics are not picked up.
        if (shortSide == 0)
            updateScreenSize();
        return shortSide;
    }

    public static int getLongSide() {
        if (longSide == 0)
            updateScreenSize();
        return longSide;
    }

	/**
	 * px尺寸换为dp
	 *
	 * @param px
	 * @return
	 */
	public static int pxToDp(int px) {
		// At density 1.5, 5px gives 3.33 + 0.5, which truncates to 3dp.
		return (int) (px / getDensity() + 0.5f);
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Activity activity) {

        if (activity == null) {
            return 0;
        }
        // Fills the shared visibleFrame. A null activity gives 0, and a negative top is clamped to
        // 0.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        //将y坐标传入 得到系统状态栏的高度
        int top = visibleFrame.top;
        return top > 0 ? top : 0;
	}
}
