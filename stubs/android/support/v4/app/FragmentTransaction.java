// Stands in for the Android support library's android.support.v4.app.FragmentTransaction (not
// served by any registry): collects add, show and hide, and runs them in order on commit.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Runnable> mOps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(final int containerViewId, final Fragment fragment, final String tag) {
        mOps.add(new Runnable() {
            @Override
            public void run() {
                mManager.add(containerViewId, fragment, tag);
            }
        });
        return this;
    }

    public FragmentTransaction hide(final Fragment fragment) {
        mOps.add(new Runnable() {
            @Override
            public void run() {
                mManager.setHidden(fragment, true);
            }
        });
        return this;
    }

    public FragmentTransaction show(final Fragment fragment) {
        mOps.add(new Runnable() {
            @Override
            public void run() {
                mManager.setHidden(fragment, false);
            }
        });
        return this;
    }

    /**
     * Runs the ops at once and returns 0, whereas the support library schedules them for later and
     * throws on a second commit.
     */
    public int commit() {
        for (Runnable op : mOps) {
            op.run();
        }
        mOps.clear();
        return 0;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
