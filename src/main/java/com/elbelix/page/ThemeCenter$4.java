package com.elbelix.page;

import com.elbelix.utils.ThemeChangeMonitor;

final class ThemeCenter$4 implements ThemeChangeMonitor.ThemeChangeListener {
    final boolean val$direct;

    ThemeCenter$4(boolean flag) {
        val$direct = flag;
    }

    @Override
    public final void onThemeChanged() {
        if (ThemeCenter.instance != null) {
            ThemeCenter.instance.refreshList();
            if (val$direct) {
                ThemeCenter.access$7200(ThemeCenter.instance);
            } else {
                ThemeCenter.access$7300(ThemeCenter.instance);
                ThemeCenter.instance.scrollView.scrollTo(0, 0);
                ThemeCenter.access$7400(ThemeCenter.instance);
            }
            ThemeChangeMonitor.unregister();
            if (ThemeCenter.instance.loadingDialog.isShowing()) {
                ThemeCenter.instance.loadingDialog.dismiss();
            }
        }
    }
}
