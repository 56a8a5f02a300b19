// Stands in for the Android support library's android.support.v4.app.FragmentManager (not served
// by any registry): keeps the fragments of an activity, or of a parent fragment, and puts their
// views into containers found by id in the activity or in the parent fragment's view.
package android.support.v4.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    private final List<Fragment> mAdded = new ArrayList<>();

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment fragment : mAdded) {
            if (tag != null && tag.equals(fragment.mTag)) {
                return fragment;
            }
        }
        return null;
    }

    void add(int containerId, Fragment fragment, String tag) {
        View container = mParent == null ? mActivity.findViewById(containerId)
                : mParent.getView() == null ? null : mParent.getView().findViewById(containerId);
        add((ViewGroup) container, fragment, tag);
    }

    void add(ViewGroup container, Fragment fragment, String tag) {
        // Adding a fragment that is already added returns quietly here, unlike the support
        // library, which throws IllegalStateException.
        if (mAdded.contains(fragment)) {
            return;
        }
        mAdded.add(fragment);
        fragment.mActivity = mActivity;
        fragment.mTag = tag;
        // Only onCreate and onCreateView run, whereas the support library also takes an added
        // fragment through onAttach, onActivityCreated, onStart and onResume.
        fragment.onCreate(null);
        fragment.mView = fragment.onCreateView(LayoutInflater.from(mActivity), container, null);
        if (fragment.mView != null && container != null) {
            container.addView(fragment.mView);
        }
        if (fragment.mView != null && fragment.mHidden) {
            fragment.mView.setVisibility(View.GONE);
        }
    }

    void setHidden(Fragment fragment, boolean hidden) {
        if (fragment.mHidden == hidden) {
            return;
        }
        fragment.mHidden = hidden;
        if (fragment.mView != null) {
            fragment.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    boolean isAdded(Fragment fragment) {
        return mAdded.contains(fragment);
    }

    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.performDestroy();
        }
        mAdded.clear();
    }
}
