/*
 * Turns activity lifecycle callbacks into work for an IntegrationManager: resume and pause each
 * queue two actions, a screen action and then a session action, and every other callback does
 * nothing. One cached tracker is kept in a static field and rebuilt whenever a different manager
 * asks for it.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

/**
 * With auto tracking on, every activity's resume and pause become a screen payload (named after
 * the activity class) and a session payload.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared by all callers of getInstance and replaced, not reused, when the manager changes.
     */
    private static ActivityLifecycleTracker instance;

    private final IntegrationManager integrationManager;

    private ActivityLifecycleTracker(IntegrationManager integrationManager) {
        this.integrationManager = integrationManager;
    }

    /**
     * The same object for the same manager, so unregistering removes what was registered.
     */
    static synchronized ActivityLifecycleTracker getInstance(Application application, IntegrationManager integrationManager) {
        // Managers are compared by reference, so a different manager object always gets a fresh
        // tracker while the same one gets back the object it registered.
        if (instance == null || instance.integrationManager != integrationManager) {
            instance = new ActivityLifecycleTracker(integrationManager);
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The screen action is queued before the session action, and the page name is the simple
        // class name, so com.example.MainActivity is reported as MainActivity.
        integrationManager.scheduleAction(IntegrationAction.screen(
                new ScreenPayload(activity, activity.getClass().getSimpleName(), ScreenPayload.ScreenState.resume)));
        integrationManager.scheduleAction(IntegrationAction.session(
                new SessionPayload(activity, SessionPayload.SessionState.resume)));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause uses the same page name as resume, so an integration's page start and page end
        // carry matching names.
        integrationManager.scheduleAction(IntegrationAction.screen(
                new ScreenPayload(activity, activity.getClass().getSimpleName(), ScreenPayload.ScreenState.pause)));
        integrationManager.scheduleAction(IntegrationAction.session(
                new SessionPayload(activity, SessionPayload.SessionState.pause)));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
