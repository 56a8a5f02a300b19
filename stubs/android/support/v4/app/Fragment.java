// Stands in for the Android support library's android.support.v4.app.Fragment (not served by any
// registry): a plain fragment whose view lives in a container of its FragmentActivity.
package android.support.v4.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mActivity;
    View mView;
    String mTag;
    boolean mHidden;
    private FragmentManager mChildFragmentManager;

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Before attachment mActivity is null, so this stub throws NullPointerException, where the
     * support library throws IllegalStateException for a fragment not attached to an activity.
     */
    public final Resources getResources() {
        return mActivity.getResources();
    }

    public View getView() {
        return mView;
    }

    public final boolean isHidden() {
        return mHidden;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mActivity, this);
        }
        return mChildFragmentManager;
    }

    void performDestroy() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchDestroy();
        }
        if (mView != null) {
            onDestroyView();
            if (mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            mView = null;
        }
        onDestroy();
    }
}
