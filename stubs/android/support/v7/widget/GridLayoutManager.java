// Stands in for the Android support library's android.support.v7.widget.GridLayoutManager (not
// served by any registry): gives its RecyclerView the number of items per row.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 is kept here; the library throws.
        mSpanCount = spanCount;
    }

    @Override
    int getSpanCount() {
        return mSpanCount;
    }
}
