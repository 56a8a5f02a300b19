package com.elbelix.page;

import com.elbelix.ui.CustomScrollView;

final class ThemeCenter$2 implements CustomScrollView.ScrollListener {
    final ThemeCenter this$0;

    ThemeCenter$2(ThemeCenter themecenter) {
        this$0 = themecenter;
    }

    @Override
    public final void onScrollBottom() {
        ThemeCenter.access$5500(this$0);
    }
}
