/*
 * Adapts AnalyticsOne payloads to Umeng's static MobclickAgent API. initialize only keeps the
 * application as the Context that event calls need; the other calls use no stored state. Screens
 * map to page start and end by page name, and sessions map to the agent's activity resume and
 * pause.
 */
package com.lanvenor.analyticsone.integrations;

import android.content.Context;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Integration;
import com.lanvenor.analyticsone.Utils;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;
import com.umeng.analytics.MobclickAgent;

/**
 * Hands the payloads to Umeng's MobclickAgent, which reads its app key from the manifest.
 */
public class UmengAnalyticsIntegration implements Integration {

    /**
     * Set by initialize and read only by event, so an event handled before initialize would pass a
     * null context.
     */
    private Context context;

    @Override
    public void initialize(AnalyticsOne analyticsOne) {
        context = analyticsOne.getApplication();
    }

    @Override
    public String key() {
        return "Umeng Analytics";
    }

    /**
     * MobclickAgent is used through its static methods.
     */
    @Override
    public Object getUnderlyingInstance() {
        return null;
    }

    @Override
    public void identify(IdentifyPayload payload) {
        MobclickAgent.onProfileSignIn(payload.getId());
    }

    @Override
    public void event(EventPayload payload) {
        // Events without properties use the two-argument call. Otherwise the JSONObject is
        // converted with Utils.toStringMap, because this overload takes a map.
        if (payload.getProperties() == null) {
            MobclickAgent.onEvent(context, payload.getEventId());
        } else {
            MobclickAgent.onEvent(context, payload.getEventId(), Utils.toStringMap(payload.getProperties()));
        }
    }

    @Override
    public void screen(ScreenPayload payload) {
        if (payload.getState() == ScreenPayload.ScreenState.resume) {
            // Page start and end are paired by the same page name, which is the activity's simple
            // class name when tracking is automatic.
            MobclickAgent.onPageStart(payload.getPageName());
        } else {
            MobclickAgent.onPageEnd(payload.getPageName());
        }
    }

    @Override
    public void session(SessionPayload payload) {
        if (payload.getState() == SessionPayload.SessionState.resume) {
            MobclickAgent.onResume(payload.getActivity());
        } else {
            MobclickAgent.onPause(payload.getActivity());
        }
    }
}
