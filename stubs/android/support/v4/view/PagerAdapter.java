// Stands in for the Android support library's android.support.v4.view.PagerAdapter (not served by
// any registry): what a ViewPager asks for its pages.
package android.support.v4.view;

import android.view.ViewGroup;

/**
 * isViewFromObject, which is abstract in the library, is never asked for here.
 */
public abstract class PagerAdapter {
    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);
}
