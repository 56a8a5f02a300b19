/*
 * Owns the analytics integrations and a background HandlerThread on which their work runs. The
 * constructor loads integration classes by reflection, then puts INITIALIZE at the front of the
 * handler queue. initializeIntegrations initializes each integration, drops any that throw,
 * answers stored callbacks and replays actions queued in the meantime. Payload submissions,
 * scheduled actions and callback registrations arrive as messages, and handleMessage runs them one
 * at a time on that single thread.
 */
package com.lanvenor.analyticsone;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import com.lanvenor.analyticsone.payloads.BasePayload;
import com.lanvenor.analyticsone.payloads.EventPayload;
import com.lanvenor.analyticsone.payloads.IdentifyPayload;
import com.lanvenor.analyticsone.payloads.ScreenPayload;
import com.lanvenor.analyticsone.payloads.SessionPayload;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * 系统集成管理器，1.负责外层的API（SDK入口）同具体不同的集成SDK之前的交流。提供初始化接口
 * 2.处理AnalyticsOne是否可以没有集成基本的SDK也能够运行起来
 */
final class IntegrationManager {


    //api上下文对象
    final AnalyticsOne analyticsOne;
    //应用上下文对象
    final Application application;

    /**
     * Bound to handlerThread's looper, so every message is handled on that one background thread,
     * in the order it was queued.
     */
    final Handler handler;

    final HandlerThread handlerThread;
    //集成对象列表
    final List<Integration> integrations = new ArrayList<Integration>();
    //初始化成功注册回调
    Map<String, AnalyticsOne.IntegrationCallback> callbacks;
    //初始化完成前暂存的行为队列
    Queue<IntegrationAction> actionQueue;

    /**
     * Set last in initializeIntegrations. Once it is true, actions run immediately and callbacks
     * are answered at registration instead of being stored.
     */
    volatile boolean initialized = false;


    private IntegrationManager(AnalyticsOne analyticsOne) {
        this.analyticsOne = analyticsOne;
        this.application = analyticsOne.getApplication();
        handlerThread = new HandlerThread("AnalyticsOne-IntegrationManager", Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        // INITIALIZE is sent only after loading finishes, and at the front of the queue, so it
        // runs before any message posted later and sees the full integration list.
        this.handler = new IntegrationManager.IntegrationHandler(handlerThread.getLooper(), this);
        // These string comparisons are constant: the Dot and Umeng classes are always tried, and
        // the Google class never is.
        if ("true".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.DotAnalyticsIntegration");
        }

        if ("false".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.GoogleAnalyticsIntegration");
        }

        if ("true".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.UmengAnalyticsIntegration");
        }
        //初始化成功之后才可以启用集成方(最后发送消息)
        this.handler.sendMessageAtFrontOfQueue(this.handler.obtainMessage(INITIALIZE));
    }

    /**
     * 接口适配器，API 入口可以不用知道具体的集成实例
     */
    interface IntegrationFactory {

        IntegrationManager createManager(AnalyticsOne analyticsOne);
    }


    /**
     * Synchronized on the class, so two managers are never constructed at the same moment; each
     * call still creates a new manager and a new thread.
     */
    static synchronized IntegrationManager create(AnalyticsOne analyticsOne) {
        return new IntegrationManager(analyticsOne);
    }

    /**
     * A class that isn't present is only logged, so an integration left out of the build is
     * skipped. A class that is present but can't be built throws AssertionError out of the
     * IntegrationManager constructor.
     */
    private void loadIntegration(String className) {

        try {
            final Class<?> integrationClass = Class.forName(className);

            try {
                // getDeclaredConstructor together with setAccessible allows a non-public
                // no-argument constructor to be used.
                Constructor<?> integrationConstructor = integrationClass.getDeclaredConstructor();
                //目的是暴力反射类的构造函数
                integrationConstructor.setAccessible(true);

                // A class that doesn't implement Integration fails this cast, and the
                // ClassCastException is also turned into the AssertionError.
                integrations.add((Integration) integrationConstructor.newInstance());

            } catch (Exception e) {
                throw new AssertionError(
                        "Could not create instance of " + integrationClass.getCanonicalName() + ".\n" + e);
            }

            if (analyticsOne.getLogLevel().isEnabled()) {
                Utils.logDebug("Integration %s has loaded.", className);
            }

        } catch (ClassNotFoundException ignored) {
            if (analyticsOne.getLogLevel().isEnabled()) {
                Utils.logDebug("Integration for class %s not bundled.", className);
            }
        }
    }


    /**
     * Runs on the handler thread; the guard makes any later INITIALIZE message a no-op.
     */
    final void initializeIntegrations() {
        //如果已经初始化，直接返回
        if (initialized == true) return;

        // An explicit iterator lets failed integrations be removed during the loop, so later
        // actions never reach them.
        final Iterator<Integration> integrationIterator = integrations.iterator();
        while (integrationIterator.hasNext()) {
            final Integration integration = integrationIterator.next();
            final String integrationKey = integration.key();

            //如果开启日志打印
            if (analyticsOne.getLogLevel().isEnabled()) {
                Utils.logDebug("Initializing integration %s.", integrationKey);
            }

            boolean successfulInitialize = false;

            try {
                // Any Exception from initialize marks the integration as failed; an Error isn't
                // caught here and propagates to the handler thread.
                integration.initialize(analyticsOne);
                successfulInitialize = true;
            } catch (Exception e) {
                successfulInitialize = false;
                if (analyticsOne.getLogLevel().isEnabled()) {
                    Utils.logError(e, "Could not initialize integration %s.",
                            integrationKey);
                }
            }

            if (successfulInitialize) {
                // Given AnalyticsOne's order of calls, callbacks is still null here, because its
                // registrations are queued behind INITIALIZE; registerCallback answers them later
                // instead.
                if (Utils.isEmpty(callbacks) == false) {
                    //调用这个对象注册的回调事件
                    final AnalyticsOne.IntegrationCallback cb = callbacks.get(integrationKey);
                    if (cb != null) {
                        cb.onResult(integration.getUnderlyingInstance());
                    }

                }
            } else {
                integrationIterator.remove();
            }
        }

        //如果回调函数不为空的话，告诉AnalyticsOne已经初始化完毕
        if (Utils.isEmpty(callbacks) == false) {
            // Fired after every integration has been tried, whether or not any of them succeeded.
            final AnalyticsOne.IntegrationCallback cb = callbacks.get(AnalyticsOne.ALL_ANALYTICS_KEY);

            if (cb != null) {
                cb.onResult(null);
            }
        }

        //最后一件事情就是清空callbacks 和actionQueue的链接
        if (callbacks != null) {
            // Once the map is dropped, later registrations go through the initialized branch of
            // registerCallback.
            callbacks.clear();
            callbacks = null;
        }

        //如果行为队列有值那就预执行行为动作队列里面的内容
        if (Utils.isEmpty(actionQueue) == false) {
            // Buffered actions replay in arrival order against the integrations that survived.
            // initialized is set only afterwards, but no new action can arrive in between, since
            // all of this runs on the handler thread.
            final Iterator<IntegrationAction> actionIterator = actionQueue.iterator();
            while (actionIterator.hasNext()) {
                final IntegrationAction action = actionIterator.next();
                runAction(action);
                actionIterator.remove();
            }
        }

        actionQueue = null;
        initialized = true;
    }

    /**
     * Hands an action to the handler thread, where dispatchAction either runs it or buffers it,
     * the same as a submitted payload.
     */
    final void scheduleAction(IntegrationAction action) {
        // Non-blocking.
        handler.sendMessage(handler.obtainMessage(ACTION, action));
    }


    /**
     * Before initialization, actions are kept in order in an ArrayDeque that is created on first
     * use; afterwards each one runs at once.
     */
    final void dispatchAction(IntegrationAction action) {
        if (initialized) {
            runAction(action);
        } else {
            if (analyticsOne.getLogLevel().isEnabled()) {
                Utils.logDebug("Enqueuing action %s.", action);
            }

            if (actionQueue == null) {
                actionQueue = new ArrayDeque<IntegrationAction>();
            }
            actionQueue.add(action);
        }
    }

    /**
     * Runs the action on each remaining integration, in load order, on the current thread. An
     * exception from one integration stops the loop and reaches the caller.
     */
    private void runAction(IntegrationAction action) {
        if (analyticsOne.getLogLevel().isEnabled()) {
            Utils.logDebug("Running %s on %s integrations.", action, integrations.size());
        }

        for (int i = 0; i < integrations.size(); i++) {
            Integration integration = integrations.get(i);
            long startTimeOfAction = System.nanoTime();
            action.run(integration);
            long endTimeOfAction = System.nanoTime();
            // toMillis truncates: 2,500,000 ns between the two System.nanoTime readings is logged
            // as 2 ms.
            long durationInMillis = TimeUnit.NANOSECONDS.toMillis(endTimeOfAction - startTimeOfAction);

            if (analyticsOne.getLogLevel().isEnabled()) {
                Utils.logDebug("Took %s ms to run action %s on %s.", durationInMillis, action, integration.key());
            }
        }
    }


    /**
     * The key and callback travel together in one Pair as the message's obj.
     */
    final void postRegisterCallback(String integrationKey, AnalyticsOne.IntegrationCallback cb) {
        // Non-blocking.

        handler.sendMessage(
                handler.obtainMessage(REGISTER_CALLBACK, new Pair<String, AnalyticsOne.IntegrationCallback>(integrationKey, cb)));
    }

    /**
     * After initialization, cb is called at once: with the underlying instance for each
     * integration whose key matches, and with null for ALL_ANALYTICS_KEY. A key that matches no
     * loaded integration gets no call. Before initialization, cb is stored and replaces any
     * earlier callback for that key, while a null cb removes the stored entry.
     */
    final void registerCallback(String integrationKey, AnalyticsOne.IntegrationCallback cb) {
        if (initialized == true && cb != null) {
            //如果初始化已经完毕也回调
            for (Integration integration : integrations) {
                if (integrationKey.equals(integration.key())) {
                    cb.onResult(integration.getUnderlyingInstance());
                }
            }
            if (integrationKey.equals(AnalyticsOne.ALL_ANALYTICS_KEY)) {
                cb.onResult(null);
            }
        } else {
            if (cb == null) {
                if (callbacks != null) {
                    callbacks.remove(integrationKey);
                }
            } else {
                // 缓存callback 对象，以便在指定的时刻进行回调初始化成功的行为动作
                if (callbacks == null) {
                    callbacks = new HashMap<String, AnalyticsOne.IntegrationCallback>();
                }

                callbacks.put(integrationKey, cb);
            }
        }
    }


    //Message-tags.
    static final int INITIALIZE = 1;
    static final int ACTION = 2;
    static final int SUBMIT_PAYLOAD = 3;
    static final int REGISTER_CALLBACK = 4;

    //监听Handler的消息回调事件
    static final class IntegrationHandler extends Handler {

        private final IntegrationManager manager;

        IntegrationHandler(Looper looper, IntegrationManager manager) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case SUBMIT_PAYLOAD: {
                    final BasePayload payload = (BasePayload) msg.obj;
                    final IntegrationAction action;
                    // Each payload type maps to one IntegrationAction factory; each cast relies on
                    // type() agreeing with the payload's concrete class.
                    switch (payload.type()) {
                        case identify:
                            action = IntegrationAction.identify((IdentifyPayload) payload);
                            break;
                        case event:
                            action = IntegrationAction.event((EventPayload) payload);
                            break;
                        case screen:
                            action = IntegrationAction.screen((ScreenPayload) payload);
                            break;
                        case session:
                            action = IntegrationAction.session((SessionPayload) payload);
                            break;
                        default:
                            throw new AssertionError("unknown type " + payload.type());
                    }
                    // Goes through dispatchAction, so payloads follow the same buffering rule as
                    // ACTION messages.
                    manager.dispatchAction(action);
                    break;
                }
                case INITIALIZE:
                    manager.initializeIntegrations();
                    break;
                case REGISTER_CALLBACK:
                    @SuppressWarnings("unchecked") final Pair<String, AnalyticsOne.IntegrationCallback> registration =
                            (Pair<String, AnalyticsOne.IntegrationCallback>) msg.obj;
                    // postRegisterCallback is the method that builds these messages, which is what
                    // makes the unchecked cast above hold.
                    manager.registerCallback(registration.first, registration.second);
                    break;
                case ACTION:
                    manager.dispatchAction((IntegrationAction) msg.obj);
                    break;
                // An unknown message code throws AssertionError on the handler thread instead of
                // being ignored.
                default:
                    throw new AssertionError("Unknown Integration Manager handler message: " + msg);
            }

        }
    }
}
