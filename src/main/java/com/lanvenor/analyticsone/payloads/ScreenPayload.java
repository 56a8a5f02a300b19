/*
 * Describes one page becoming visible or hidden: the activity, the name integrations track the
 * page under, and whether it resumed or paused.
 */
package com.lanvenor.analyticsone.payloads;

import android.app.Activity;

public class ScreenPayload extends BasePayload {

    /**
     * Because there are only two values, integrations treat anything but resume as pause.
     */
    public enum ScreenState {
        resume, pause
    }

    private final Activity activity;
    private final String pageName;
    private final ScreenState state;

    public ScreenPayload(Activity activity, String pageName, ScreenState state) {
        super(Type.screen);
        this.activity = activity;
        this.pageName = pageName;
        this.state = state;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getPageName() {
        return pageName;
    }

    public ScreenState getState() {
        return state;
    }
}
