/*
 * Marks an activity's resume or pause for session timing. Unlike ScreenPayload it carries no page
 * name, only the activity that integrations hand to their SDKs.
 */
package com.lanvenor.analyticsone.payloads;

import android.app.Activity;

public class SessionPayload extends BasePayload {

    public enum SessionState {
        resume, pause
    }

    private final Activity activity;
    private final SessionState state;

    public SessionPayload(Activity activity, SessionState state) {
        super(Type.session);
        this.activity = activity;
        this.state = state;
    }

    public Activity getActivity() {
        return activity;
    }

    public SessionState getState() {
        return state;
    }
}
