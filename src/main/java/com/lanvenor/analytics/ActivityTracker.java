/*
 * Tracks activity resume and pause as analytics events, with one tracker per application context.
 * The public lifecycle methods pack the activity and an optional page name into a JSONObject and
 * post it to a handler on a dedicated background thread, so the calling thread only enqueues. The
 * handler unpacks the payload. On resume it fires an app-up event when the stored day differs from
 * today, then sends a page event with package, component and calling activity to the
 * AnalyticsTracker. Messages are handled one at a time in posting order, so events reach the
 * tracker in the order the lifecycle methods were called.
 */
package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvenor.analytics.utils.JsonUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Used for activity events tracker
 *
 *
 */
public final class ActivityTracker {
    /**
     * Keyed by application context, so every activity of one app shares a single tracker and its
     * handler thread.
     */
    private static final Map <Context, ActivityTracker> instances
        = new HashMap<Context, ActivityTracker>();

    private ActivityHandler handler;
    private final Context context;
    private AnalyticsTracker tracker;

    private ActivityTracker (final Context context, AnalyticsTracker tracker) {
        this.context = context;
        // Each tracker starts its own thread, named after the class, and the handler built on its
        // looper runs all event work off the caller's thread.
        final HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName());
        handlerThread.start();
        handler = new ActivityHandler(handlerThread.getLooper());
        this.tracker=tracker;
    }

    /**
     *  Make ActivityTracker instance singleton
     *  
     *  @param context - Application context
     *  
     *  @param tracker - AnalyticsTracker instance
     *  
     *  @see AnalyticsTracker
     *  
     */
    public static synchronized ActivityTracker getInstance(final Context context, final AnalyticsTracker tracker) {

        // A null context yields null instead of a tracker, so callers must check the result.
        if (context == null) {
            Log.e("DotAnalytics.ActvtyMgr", "ActivityManager.getInstance got a null context object!");
            return null;
        }

        synchronized(instances) {
            final Context appContext = context.getApplicationContext();
            final ActivityTracker instance;
            // The tracker argument only takes effect when the first instance for this application
            // context is created; later calls get the existing instance back and their tracker
            // argument is ignored.
            if (!instances.containsKey(appContext)) {
                instance = new ActivityTracker(appContext, tracker);
                instances.put(appContext, instance);
            } else {
                instance = instances.get(appContext);
            }
            return instance;
        }
    }

    /**
     *  Run on Activity.onResume tracking code
     *  
     *  @param activity - Activity instance
     *  
     *  
     */
    public final void onResume(final Activity activity) {
        final Message msg = handler.obtainMessage();
        // A what value of 0 marks a resume and 1 marks a pause; handleMessage dispatches on this
        // value.
        msg.what = 0;
        msg.obj = buildActivityPayload(activity, null);
        handler.sendMessage(msg);
    }

    /**
     *  Run on Activity.onPause tracking code
     *  
     *  @param activity - Activity instance
     *  
     *  
     */
    public final void onPause(final Activity activity) {
        final Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = buildActivityPayload(activity, null);
        handler.sendMessage(msg);
    }

    /**
     *  Run on Activity.onResume tracking code with page name
     *  
     *  @param activity - Activity instance
     *  
     *  @param pagename - Specific page name you want to mark according to.
     *  
     */
    public final void onResumeWithPage(final Activity activity, final String pagename) {
        final Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.obj = buildActivityPayload(activity, pagename);
        handler.sendMessage(msg);
    }

    /**
     *  Run on Activity.onPause tracking code with page name
     *  
     *  @param activity - Activity instance
     *  
     *  @param pagename - Specific page name you want to mark according to.
     *  
     */
    public final void onPauseWithPage(final Activity activity, final String pagename) {
        final Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = buildActivityPayload(activity, pagename);
        handler.sendMessage(msg);
    }

    /**
     * Packs the activity and page name into one object for Message.obj. In org.json, putting a
     * null value removes the key, so the handler's has check is false exactly when no page name
     * was given. A JSONException is logged and the object is still returned.
     */
    private Object buildActivityPayload(Activity activity, String pagename) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("activity", activity);
            jobj.put("pagename", pagename);
        } catch (JSONException e) {
            Logger.logException(context, "DotAnalytics.ActvtyMgr"
                , "Json put error for activityManager resume.", e);
        }
        return jobj;
    }

    /**
     *  Nested handler class for ActivityTracker
     *  
     *  Every activity event is handled on the handler thread.
     *  
     */
    public final class ActivityHandler extends Handler {
        public ActivityHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            Activity activity   = null;
            JSONObject jobj     = (JSONObject)msg.obj;
            String pagename     = null;

            try {
                // get throws if the activity key is absent; the exception is logged and activity
                // stays null.
                activity = (Activity)jobj.get("activity");
                if (jobj.has("pagename")) {
                    pagename = (String)jobj.get("pagename");
                }
            } catch (JSONException e1) {
                Logger.logException(context, "DotAnalytics.ActvtyMgr"
                    , "Fetch json error for activityManager handler.", e1);
            }

            switch (msg.what) {
                case 0:
                    try {
                        // Calendar.DATE is the day of the month, so only that number is stored and
                        // compared. A stored 14 on the 15th fires APPUP_EVENT and stores 15, and a
                        // stored 15 also matches the 15th of a later month. A missing value
                        // defaults to 0, which no day equals, so the first resume fires.
                        int today = Calendar.getInstance().get(Calendar.DATE);
                        JSONObject appUpObj = Preferences.getJson(context, "AppStatus");
                        if (JsonUtils.getIntOrDefault(appUpObj, "AppUp", 0) != today) {
                            tracker.trackEvent("APPUP_EVENT", 0);
                            // Preferences are read again after trackEvent, so the day is merged
                            // into the stored object as it stands once the event has been tracked.
                            appUpObj = Preferences.getJson(context, "AppStatus");
                            Preferences.putJson(
                                context, 
                                "AppStatus", 
                                JsonUtils.putValue(appUpObj, "AppUp", Integer.valueOf(Calendar.getInstance().get(Calendar.DATE)))
                            );
                        }

                        // jobj is reused for the outgoing event body. callingActivity is dropped
                        // when the activity was not started for a result, because put with null
                        // removes the key.
                        jobj = new JSONObject();
                        jobj.put("packageName", activity.getPackageName());
                        jobj.put("componentName", activity.getComponentName().toShortString());
                        jobj.put("callingActivity", activity.getCallingActivity());
                        if (pagename != null) {
                            jobj.put("pagename", pagename);
                        }
                        tracker.trackEventWithJson("PAGE_RESUME", jobj, 2);
                    } catch (final JSONException e) {
                        Logger.logException(context, "DotAnalytics.ActvtyMgr"
                            , "Exception tracking activityOnResume", e);
                    }
                    break;
                // Pause sends the same fields as resume but skips the daily app-up check.
                case 1:
                    try {
                        jobj = new JSONObject();
                        jobj.put("packageName", activity.getPackageName());
                        jobj.put("componentName", activity.getComponentName().toShortString());
                        jobj.put("callingActivity", activity.getCallingActivity());
                        if (pagename != null) {
                            jobj.put("pagename", pagename);
                        }
                        tracker.trackEventWithJson("PAGE_PAUSE", jobj, 2);
                    } catch (final JSONException e) {
                        Logger.logException(context, "DotAnalytics.ActvtyMgr"
                            , "Exception tracking activityOnPause", e);
                    }
                    break;
            }
        }
    }
}
