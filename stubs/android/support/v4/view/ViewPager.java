// Stands in for the Android support library's android.support.v4.view.ViewPager (not served by any
// registry): a container that shows its adapter's page for the current item and tells its
// listeners when another page is selected.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mShownItem = -1;
    private Object mShownObject;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null && mShownObject != null) {
            mAdapter.destroyItem(this, mShownItem, mShownObject);
        }
        mAdapter = adapter;
        mShownItem = -1;
        mShownObject = null;
        mCurItem = 0;
        populate();
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && mShownObject != null) {
            return;
        }
        mCurItem = item;
        populate();
        // Only onPageSelected is called here; onPageScrolled and onPageScrollStateChanged never
        // are.
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private void populate() {
        if (mAdapter == null || mAdapter.getCount() <= 0 || mCurItem == mShownItem) {
            return;
        }
        if (mShownObject != null) {
            mAdapter.destroyItem(this, mShownItem, mShownObject);
        }
        // Only the current page is kept, whereas the support library also keeps the pages next to
        // it, one on each side by default.
        mShownObject = mAdapter.instantiateItem(this, mCurItem);
        mShownItem = mCurItem;
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
