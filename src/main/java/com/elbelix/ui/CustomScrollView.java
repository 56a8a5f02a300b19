package com.elbelix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it is scrolled to the bottom of its content, or laid
 * out with content shorter than itself.
 */
public class CustomScrollView extends ScrollView {

    private ScrollListener scrollListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View content = getChildAt(0);
        // Example: a view 800 high with content 2000 high fires once t reaches 1200. It fires
        // again on every later scroll change at the bottom.
        if (scrollListener != null && content != null && t + getHeight() >= content.getHeight()) {
            scrollListener.onScrollBottom();
        }
    }

    /** Content shorter than the view can't scroll: it is at its bottom once laid out. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View content = getChildAt(0);
        if (scrollListener != null && content != null && content.getHeight() < getHeight()) {
            // Posted, so the listener runs after this layout pass. Rows it adds cause another
            // layout, which repeats until the content fills the view or the list ends.
            post(new Runnable() {
                @Override
                public void run() {
                    scrollListener.onScrollBottom();
                }
            });
        }
    }

    public interface ScrollListener {
        void onScrollBottom();
    }
}
