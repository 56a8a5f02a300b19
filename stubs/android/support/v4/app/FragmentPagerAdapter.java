// Stands in for the Android support library's android.support.v4.app.FragmentPagerAdapter (not
// served by any registry): each page is a fragment added once into the pager and then shown or
// hidden.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike the library, getItem runs here even when a fragment already has this tag.
        Fragment fragment = getItem(position);
        if (mFragmentManager.isAdded(fragment)) {
            mFragmentManager.setHidden(fragment, false);
        } else {
            mFragmentManager.add(container, fragment, "android:switcher:" + container.getId() + ":" + position);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragmentManager.setHidden((Fragment) object, true);
    }
}
