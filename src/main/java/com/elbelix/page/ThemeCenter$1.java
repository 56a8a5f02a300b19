package com.elbelix.page;

import android.view.View;

import com.elbelix.utils.DownloadManager;

final class ThemeCenter$1 implements View.OnClickListener {
    final ThemeCenter this$0;

    ThemeCenter$1(ThemeCenter themecenter) {
        this$0 = themecenter;
    }

    @Override
    public final void onClick(View view) {
        DownloadManager.cancelAll();
        this$0.finish();
    }
}
