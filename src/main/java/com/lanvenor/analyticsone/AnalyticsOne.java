/*
 * Entry point that keeps one instance per application context and turns identify, event, screen
 * and session calls into payloads for an IntegrationManager running on a background handler
 * thread. Construction installs a default uncaught-exception handler, creates the manager and
 * posts callback registrations. It then blocks for up to 3000 ms on a latch that the
 * all-integrations callback releases. The Dot callback copies appId, deviceId and deftIdList from
 * the DotAnalytics instance, so those getters return null until it has run. Payload methods check
 * their arguments on the caller's thread and only enqueue.
 */
package com.lanvenor.analyticsone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analyticsone.payloads.BasePayload;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsOne {


    private static final String LOGTAG = "AnalyticsOne.Api";
    /**
     * Upper bound on how long the constructor blocks while waiting for the integrations to report.
     */
    private static final long DEFAULT_TIMEOUT_MS = 3000;

    /**
     * Matched against each integration's key() when callbacks fire; ALL_ANALYTICS_KEY is answered
     * with null once every loaded integration has been tried.
     */
    protected static final String ALL_ANALYTICS_KEY = "All Analytics";
    protected static final String DOT_ANALYTICS_KEY = "Dot Analytics";
    protected static final String GOOGLE_ANALYTICS_KEY = "Google Analytics";
    protected static final String UMENG_ANALYTICS_KEY = "Umeng Analytics";

    /**
     * Keyed by application context, so every Activity of one app gets the same instance; nothing
     * in this class ever removes an entry.
     */
    private static final Map<Context, AnalyticsOne> sInstances =
            new HashMap<Context, AnalyticsOne>();

    private final Application application;

    public enum LogLevel {

        NONE, INFO, VERBOSE;

        public final boolean isEnabled() {
            return this != NONE;
        }
    }

    private LogLevel logLevel = LogLevel.INFO;

    /**
     * These three ids are set by the Dot callback on the handler thread and stay null until it
     * runs or if that integration failed.
     */
    private String appId = null;
    private String deviceId = null;
    private JSONObject deftIdList = null;

    /**
     * Released by the ALL_ANALYTICS_KEY callback; only the constructor waits on it.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    private final IntegrationManager integrationManager;

    private boolean autoTracking = false;

    AnalyticsOne(Context context) {
        this.application = (Application) context.getApplicationContext();
        if (this.application == null) {
            throw new IllegalArgumentException("Application context must not be null.");
        }
        //初始化UncaughtExceptionHandler
        enableUncaughtExceptionHandler();
        //初始化IntegrationManager
        integrationManager = new IntegrationManager.IntegrationFactory() {
            @Override
            public IntegrationManager createManager(AnalyticsOne analyticsOne) {
                // IntegrationManager.create starts the handler thread and queues INITIALIZE before
                // it returns, so integration setup is already underway when the callbacks below
                // are posted.
                return IntegrationManager.create(analyticsOne);
            }
        }.createManager(this);
        //监听IntegrationManager的回调事件
        dispatchRegisterCallback();
        //对初始化过程设置一个阻塞等待
        try {
            // The boolean result is ignored, so after 3000 ms construction continues even if the
            // latch is still up, and the ids may still be null. The wait blocks whichever thread
            // first calls getInstance.
            latch.await(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            if (logLevel.isEnabled()) {
                Utils.logDebug("Interrupted on awaiting analytics one initialization .");
            }
        }
    }

    /**
     * 针对Activity对应的Application上下文加了Map缓存实例,这样每个Activity创建的AnalyticsOne对应的是同一个Application创建的对象
     */
    public synchronized static AnalyticsOne getInstance(Context context) {
        // A null context only logs an error and returns null, so callers must handle a null
        // instance.
        AnalyticsOne instance = null;
        if (context == null) {
            Log.e(LOGTAG, "DotAnalytics.getInstance got a null context object!");
        } else {
            synchronized (sInstances) {
                // Normalizing to the application context is what makes an Activity and its
                // Application share one map entry.
                context = context.getApplicationContext();
                instance = sInstances.get(context);
                if (instance == null) {
                    // The constructor may block for up to DEFAULT_TIMEOUT_MS while both the class
                    // lock and the map lock are held, so concurrent callers of getInstance wait
                    // too.
                    instance = new AnalyticsOne(context);
                    sInstances.put(context, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Posts four registrations that the handler thread handles in order, after INITIALIZE. A
     * key-specific callback fires only if an integration with that key loaded and initialized; the
     * ALL_ANALYTICS_KEY callback fires in any case.
     */
    private void dispatchRegisterCallback() {
        this.integrationManager.postRegisterCallback(GOOGLE_ANALYTICS_KEY, new IntegrationCallback() {
            @Override
            public void onResult(Object result) {
            }
        });
        this.integrationManager.postRegisterCallback(UMENG_ANALYTICS_KEY, new IntegrationCallback() {
            @Override
            public void onResult(Object result) {
            }
        });
        this.integrationManager.postRegisterCallback(DOT_ANALYTICS_KEY, new IntegrationCallback() {
            @Override
            public void onResult(Object result) {
                // Assumes the Dot integration's underlying instance is a DotAnalytics; any other
                // type throws ClassCastException on the handler thread.
                DotAnalytics dotAnalytics = (DotAnalytics) result;
                appId = dotAnalytics.getAppId();
                deviceId = dotAnalytics.getDeviceId();
                deftIdList = dotAnalytics.getDeftIdList();
            }
        });
        // Posted after the Dot registration, so on the single handler thread the ids are already
        // set when the latch releases the constructor.
        this.integrationManager.postRegisterCallback(ALL_ANALYTICS_KEY, new IntegrationCallback() {
            @Override
            public void onResult(Object result) {
                latch.countDown();
                if (logLevel.isEnabled()) {
                    Utils.logDebug("All analytics system initialized complete, sdk version: 1.1.0");
                }
            }
        });
    }

    /**
     * For developers   to get the dot analytics appId
     */
    public String getAppId() {
        return this.appId;
    }


    /**
     * get the device id
     */
    public String getDeviceId() {
        return this.deviceId;
    }


    /**
     * get the Deft   idList
     */
    public JSONObject getDeftIdList() {
        return this.deftIdList;
    }

    /**
     * Utils.isEmpty also treats whitespace-only text as empty, so "  " is rejected as well.
     */
    public void identify(String id) {
        if (Utils.isEmpty(id)) {
            throw new IllegalArgumentException("id must not be null or empty.");
        }
        submit(new IdentifyPayload(id));
    }


    public void capture(String eventId) {
        if (Utils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        submit(new EventPayload(eventId));
    }


    public void capture(String eventId, Map<String, String> properties) {
        if (Utils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        submit(new EventPayload(eventId, properties));
    }


    /**
     * The uncaught-exception handler uses this overload to report crashes as
     * "AnalyticsOneException" events.
     */
    public void capture(String eventId, JSONObject properties) {
        if (Utils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        submit(new EventPayload(eventId, properties));
    }


    /**
     * When automatic tracking is on, the manual call is dropped with only a debug log, so no
     * duplicate screen payload is sent. The null check runs only when tracking is off.
     */
    public void pageResume(Activity activity, String pageName) {
        if (autoTracking) {
            if (logLevel.isEnabled()) Utils.logDebug("Auto activity tracking is enabled, no need do this again.");
        } else {
            if (activity == null) {
                throw new IllegalArgumentException("activity must not be null.");
            }
            submit(new ScreenPayload(activity, pageName, ScreenPayload.ScreenState.resume));
        }
    }


    public void pagePause(Activity activity, String pageName) {
        if (autoTracking) {
            if (logLevel.isEnabled()) Utils.logDebug("Auto activity tracking is enabled, no need do this again.");
        } else {
            if (activity == null) {
                throw new IllegalArgumentException("activity must not be null.");
            }
            submit(new ScreenPayload(activity, pageName, ScreenPayload.ScreenState.pause));
        }
    }

    /**
     * Follows the same rule as pageResume: with autoTracking set, manual session calls are
     * ignored, and the activity check is skipped.
     */
    public void sessionResume(Activity activity) {
        if (autoTracking) {
            if (logLevel.isEnabled()) Utils.logDebug("Auto session tracking is enabled, no need do this again.");
        } else {
            if (activity == null) {
                throw new IllegalArgumentException("activity must not be null.");
            }
            submit(new SessionPayload(activity, SessionPayload.SessionState.resume));
        }
    }

    public void sessionPause(Activity activity) {
        if (autoTracking) {
            if (logLevel.isEnabled()) Utils.logDebug("Auto session tracking is enabled, no need do this again.");
        } else {
            if (activity == null) {
                throw new IllegalArgumentException("activity must not be null.");
            }
            submit(new SessionPayload(activity, SessionPayload.SessionState.pause));
        }
    }

    /**
     * Passes a null chrome client; use the two-argument overload to supply one.
     */
    public void registerJSInterface(WebView webView) {
        if (webView == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        new JavascriptBridge().register(this, webView, null);
    }

    public void registerJSInterface(WebView webView, WebChromeClient webViewChromeClient) {
        if (webView == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        new JavascriptBridge().register(this, webView, webViewChromeClient);
    }

    /**
     * Runs on the caller's thread and only enqueues. The handler thread later turns the payload
     * into an action, which IntegrationManager buffers until initialization has finished.
     */
    void submit(BasePayload payload) {
        if (logLevel.isEnabled()) {
            Utils.logDebug("Created payload %s.", payload);
        }
        integrationManager.handler.sendMessage(integrationManager.handler.obtainMessage(IntegrationManager.SUBMIT_PAYLOAD, payload));
    }


    public void showToast(String message) {
        if (logLevel.isEnabled()) {
            Utils.logDebug("Js Invoker Native Debug Function");
        }
        // Uses the application context, so the toast doesn't depend on any Activity being alive.
        Toast.makeText(application, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 是否开启自动采集
     */
    public void enableAutoTracking(boolean autoTracking) {
        // The flag is stored on every API level, but lifecycle callbacks are registered or
        // unregistered only on API 14 and later. On older devices, turning it on only suppresses
        // the manual page and session methods.
        this.autoTracking = autoTracking;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (autoTracking) {
                integrationManager.application.registerActivityLifecycleCallbacks(
                        ActivityLifecycleTracker.getInstance(integrationManager.application, integrationManager));
            } else {
                // Unregistering has an effect only if getInstance returns the same tracker object
                // that was registered earlier.
                integrationManager.application.unregisterActivityLifecycleCallbacks(
                        ActivityLifecycleTracker.getInstance(integrationManager.application, integrationManager));
            }
        }
    }

    public Application getApplication() {
        return application;
    }


    /**
     * 返回现在日志的打印级别策略
     */
    public AnalyticsOne.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(AnalyticsOne.LogLevel logLevel) {
        // Takes effect on the next log check, both here and in IntegrationManager, which reads the
        // level through getLogLevel.
        this.logLevel = logLevel;
    }


    /**
     * 注册默认的异常拦截处理
     */
    private synchronized void enableUncaughtExceptionHandler() {
        // Reads the current default handler before replacing it, so every crash is first recorded
        // and then passed on to that handler.
        Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                // A null throwable still produces an event, with an empty StackTrace string.
                if (throwable != null) {
                    throwable.printStackTrace(printWriter);
                }
                //把Exception的栈信息转化为String
                JSONObject exceptionJson = new JSONObject();
                try {
                    exceptionJson.put("StackTrace", stringWriter.toString());
                } catch (JSONException e) {
                }
                // capture only posts the event to the handler thread and returns at once, so the
                // previous handler runs without waiting for the event to be processed.
                capture("AnalyticsOneException", exceptionJson);
                //把Exception抛给原来的默认Handler进行处理
                if (currentUncaughtExceptionHandler != null) {
                    currentUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    //===============================提供注册回调的接口====================================

    protected interface IntegrationCallback {
        /**
         * Receives the integration's underlying instance, or null for ALL_ANALYTICS_KEY.
         */
        void onResult(Object object);
    }
}
