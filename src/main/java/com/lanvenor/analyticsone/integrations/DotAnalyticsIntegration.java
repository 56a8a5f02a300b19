/*
 * Adapts AnalyticsOne payloads to the DotAnalytics SDK. initialize fetches the SDK object for the
 * application and stores it, and each payload method then forwards to that object. initialize must
 * run before any payload method, because all of them dereference the field it sets.
 */
package com.lanvenor.analyticsone.integrations;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Integration;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

/**
 * Hands the payloads to the Dot analytics SDK, which writes them to its priority logs.
 */
public class DotAnalyticsIntegration implements Integration {

    private DotAnalytics dotAnalytics;

    @Override
    public void initialize(AnalyticsOne analyticsOne) {
        dotAnalytics = DotAnalytics.getInstance(analyticsOne.getApplication());
    }

    @Override
    public String key() {
        return "Dot Analytics";
    }

    @Override
    public Object getUnderlyingInstance() {
        return dotAnalytics;
    }

    @Override
    public void identify(IdentifyPayload payload) {
        dotAnalytics.identify(payload.getId());
    }

    @Override
    public void event(EventPayload payload) {
        dotAnalytics.capture(payload.getEventId(), payload.getProperties());
    }

    @Override
    public void screen(ScreenPayload payload) {
        // ScreenState has only two values, so every payload that is not resume is handled as a
        // pause.
        if (payload.getState() == ScreenPayload.ScreenState.resume) {
            dotAnalytics.onPageResume(payload.getActivity(), payload.getPageName());
        } else {
            dotAnalytics.onPagePause(payload.getActivity(), payload.getPageName());
        }
    }

    @Override
    public void session(SessionPayload payload) {
        // Session state drives the SDK's activity-level onResume and onPause, which are separate
        // from the page-level calls made in screen.
        if (payload.getState() == SessionPayload.SessionState.resume) {
            dotAnalytics.onResume(payload.getActivity());
        } else {
            dotAnalytics.onPause(payload.getActivity());
        }
    }
}
