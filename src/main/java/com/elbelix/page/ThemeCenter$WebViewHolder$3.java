package com.elbelix.page;

import android.view.View;

final class ThemeCenter$WebViewHolder$3 implements View.OnClickListener {
    final ThemeCenter.WebViewHolder this$1;

    ThemeCenter$WebViewHolder$3(ThemeCenter.WebViewHolder webviewholder) {
        this$1 = webviewholder;
    }

    @Override
    public final void onClick(View view) {
        this$1.this$0.webView.loadUrl("javascript:window.close()");
    }
}
