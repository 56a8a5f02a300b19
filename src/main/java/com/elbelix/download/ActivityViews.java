/*
 * Pairs a title TextView with the Activity that owns it, both fixed by the constructor.
 */
package com.elbelix.download;

import android.app.Activity;
import android.widget.TextView;

public final class ActivityViews {

    private TextView titleView;
    private Activity activity;

    public ActivityViews(final TextView title, final Activity activity) {
        this.titleView = title;
        this.activity = activity;
    }
}
