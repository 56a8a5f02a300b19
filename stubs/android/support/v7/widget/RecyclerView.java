// Stands in for the Android support library's android.support.v7.widget.RecyclerView (not served
// by any registry): a vertical scroll view that lays its adapter's items in rows of the grid
// manager's span count, one holder per item, bound once the list is in a window; on the main-loop
// turn after the adapter is notified, the changed items are bound again, or all of them after
// notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private final LinearLayout mRows;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private int mScrollState = SCROLL_STATE_IDLE;
    /** Positions to bind again on the next main-loop turn; -1 stands for all of them. */
    private final List<Integer> mChanged = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        mHolders.clear();
        dataSetChanged();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        dataSetChanged();
    }

    /** Items change without animation. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    /** The grid is laid out from the adapter alone, fixed size or not. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /** Items are bound once the list is in a window, as a real RecyclerView binds at layout. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dataSetChanged();
    }

    void dataSetChanged() {
        if (!isAttachedToWindow()) {
            return;
        }
        for (int r = 0; r < mRows.getChildCount(); r++) {
            ((ViewGroup) mRows.getChildAt(r)).removeAllViews();
        }
        mRows.removeAllViews();
        if (mAdapter == null || mLayout == null) {
            return;
        }
        int count = mAdapter.getItemCount();
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1);
        }
        while (mHolders.size() < count) {
            // Each item gets its own holder, never recycled and always with view type 0, whereas
            // the real RecyclerView reuses holders as items scroll out and asks getItemViewType
            // for each item's type.
            mHolders.add(mAdapter.onCreateViewHolder(this, 0));
        }
        int span = Math.max(1, mLayout.getSpanCount());
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % span == 0) {
                row = new LinearLayout(getContext());
                mRows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View itemView = mHolders.get(i).itemView;
            ViewGroup.LayoutParams given = itemView.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    given == null ? LayoutParams.WRAP_CONTENT : given.height, 1f);
            if (given instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) given;
                params.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            row.addView(itemView, params);
            // Every item is bound, whether on screen or not, whereas the real RecyclerView binds
            // only the items its layout places on screen.
            bind(i);
        }
        for (int i = count; i % span != 0; i++) {
            row.addView(new Space(getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
        }
    }

    /** Notified changes rebind on the next main-loop turn, as a real one rebinds at its next layout. */
    void requestRebind(int position) {
        if (mChanged.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<Integer> changed = new ArrayList<>(mChanged);
                    mChanged.clear();
                    if (changed.contains(-1)) {
                        dataSetChanged();
                        return;
                    }
                    for (int item : changed) {
                        if (item < mHolders.size()) {
                            bind(item);
                        }
                    }
                }
            });
        }
        mChanged.add(position);
    }

    @SuppressWarnings("unchecked")
    private void bind(int position) {
        ViewHolder holder = mHolders.get(position);
        holder.mPosition = position;
        mAdapter.onBindViewHolder(holder, position);
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrollStateChanged(this, state);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Any move counts as dragging here, even a small one, whereas the real one waits until
            // the touch passes the touch slop.
            setScrollState(SCROLL_STATE_DRAGGING);
        } else if ((ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
                && mScrollState == SCROLL_STATE_DRAGGING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        setScrollState(SCROLL_STATE_SETTLING);
        postDelayed(new Runnable() {
            private int lastY = -1;

            @Override
            public void run() {
                if (getScrollY() == lastY) {
                    setScrollState(SCROLL_STATE_IDLE);
                } else if (mScrollState == SCROLL_STATE_SETTLING) {
                    lastY = getScrollY();
                    postDelayed(this, 50);
                }
            }
        }, 50);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.requestRebind(-1);
            }
        }

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.requestRebind(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {
        int getSpanCount() {
            return 1;
        }
    }

    public abstract static class ItemAnimator {
    }

    /**
     * Only state changes are reported, whereas the real listener also gets onScrolled with each
     * scroll's distance.
     */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
