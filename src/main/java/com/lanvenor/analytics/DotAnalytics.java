package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of the Dot analytics SDK, one instance per application context. Starting it loads the
 * logging settings (assets/logback.xml) for this app's files folder and starts the trackers.
 */
public final class DotAnalytics {
    private static final String LOGTAG = "DotAnalytics";
    /** Priority of the events and identities the app captures */
    private static final int CAPTURE_PRIORITY = 1;

    /**
     * One SDK per application context. getInstance is synchronized, so two first calls can't build
     * two instances.
     */
    private static final Map<Context, DotAnalytics> instances = new HashMap<Context, DotAnalytics>();

    private final AnalyticsTracker tracker;
    private final ActivityTracker activityTracker;

    /**
     * Waits at most 2000 ms for the tracker's config and identity messages, so the ids answer
     * once this returns.
     */
    private DotAnalytics(Context context) {
        ContextHolder.getInstance().setContext(context);
        // Logging is configured before the trackers start, so what they log goes through the
        // settings just loaded.
        configureLogging(context);
        tracker = AnalyticsTracker.getTracker(context);
        activityTracker = ActivityTracker.getInstance(context, tracker);
        // Blocks the caller for up to 2000 ms. Because getInstance is synchronized, other first
        // callers wait as well.
        tracker.awaitMessages(2000L);
    }

    public static synchronized DotAnalytics getInstance(Context context) {
        Context key = context.getApplicationContext();
        DotAnalytics instance = instances.get(key);
        if (instance == null) {
            instance = new DotAnalytics(key);
            instances.put(key, instance);
        }
        return instance;
    }

    /**
     * logback-android reads DATA_DIR from the manifest on a device only; it is set here to the
     * files folder before the settings are read again.
     */
    static void configureLogging(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the current appenders and properties. Without it, autoConfig would add to
        // them.
        loggerContext.reset();
        // Set after reset, because reset clears the context's properties.
        loggerContext.putProperty("DATA_DIR", context.getFilesDir().getAbsolutePath());
        try {
            new ContextInitializer(loggerContext).autoConfig();
        } catch (JoranException e) {
            // After the reset, a failure here leaves logback without these settings, but the SDK
            // still starts.
            Logger.logException(context, LOGTAG, "Logging settings could not be read", e);
        }
    }

    public String getAppId() {
        return tracker.getAppId();
    }

    public String getDeviceId() {
        return tracker.getDeviceId();
    }

    public JSONObject getDeftIdList() {
        return tracker.getDefaultIdList();
    }

    public void identify(String id) {
        // The id goes out as the body of an IDENTIFY event at the capture priority.
        tracker.trackEventWithBody("IDENTIFY", id, CAPTURE_PRIORITY);
    }

    public void capture(String eventId, JSONObject properties) {
        tracker.trackEventWithJson(eventId, properties, CAPTURE_PRIORITY);
    }

    public void onResume(Activity activity) {
        activityTracker.onResume(activity);
    }

    public void onPause(Activity activity) {
        activityTracker.onPause(activity);
    }

    public void onPageResume(Activity activity, String pageName) {
        activityTracker.onResumeWithPage(activity, pageName);
    }

    public void onPagePause(Activity activity, String pageName) {
        activityTracker.onPauseWithPage(activity, pageName);
    }
}
