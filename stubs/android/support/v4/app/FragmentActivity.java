// Stands in for the Android support library's android.support.v4.app.FragmentActivity (not served
// by any registry): an Activity with a FragmentManager whose fragments end with it.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(this, null);
        }
        return mFragmentManager;
    }

    @Override
    protected void onDestroy() {
        if (mFragmentManager != null) {
            mFragmentManager.dispatchDestroy();
        }
        super.onDestroy();
    }
}
