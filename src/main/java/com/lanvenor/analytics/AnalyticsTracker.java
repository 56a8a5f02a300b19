/*
 * Records analytics events for an Android app as tab-separated log lines, which LogWriter writes
 * on one background thread. One tracker exists per application context. Its constructor queues a
 * configuration message (what 0) and then an identity-sync message (what 1) on its own
 * HandlerThread. The track methods queue event messages (what 2) behind those, so the handler
 * processes all of them in send order. The identity step reconciles the app, device and per-role
 * default IDs held in the "userInfo" and "idInfo" preferences, mirrors them into Settings.System
 * and sets the three verified flags that buildEventLine reads. The flush methods hand off to the
 * EventSender obtained from the current config.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.lanvenor.analytics.device.PhoneInfo;
import com.lanvenor.analytics.device.PhoneInfoCollector;
import com.lanvenor.analytics.appinfo.AppPackageInfo;
import com.lanvenor.analytics.appinfo.PackageInfo2;
import com.lanvenor.analytics.userinfo.AppIdProvider;
import com.lanvenor.analytics.userinfo.DefaultIdProvider;
import com.lanvenor.analytics.userinfo.DeviceIdProvider;
import com.lanvenor.analytics.userinfo.RoleIdProvider;
import com.lanvenor.analytics.utils.JsonUtils;
import com.lanvenor.analytics.utils.LogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计中心类
 * 此类对事件进行封装后调用EventSender发送数据
 * 
 * 埋点统计信息收集管理类，在此类中统计各种事件的信息
 */
public final class AnalyticsTracker
{
    /**
     * One tracker per application context. getTracker guards the lookup and insert with the class
     * lock and the map's own monitor.
     */
    private static final Map<Context, AnalyticsTracker> trackers = new HashMap<Context, AnalyticsTracker>();
    /**
     * Serialises building and sending a Message in sendDelayedMessage and enqueueTrack, which may
     * be called from any thread.
     */
    private final Object lock = new Object();
    /**
     * Start times in milliseconds, keyed by event name. markEventStart writes them on caller
     * threads and buildEventLine consumes them on the handler thread, so every access synchronises
     * on this map.
     */
    private final Map<String, Long> eventStartTimes;
    /** 初始化时传入的Application Context对象 */
    private final Context context;
    /** 处理收到的消息 */
    private final Handler handler;
    /** 获取埋点配置信息 */
    private AnalyticsConfig config;
    /** 获取应用唯一标识码 */
    private AppIdProvider appIdProvider;
    /** 获取设备唯一标识码 */
    private DeviceIdProvider deviceIdProvider;
    /** 获取角色唯一标识码 */
    private RoleIdProvider roleIdProvider;
    /** 获取默认用户唯一标识码 */
    private DefaultIdProvider defaultIdProvider;
    /** 获取应用包信息 */
    private PackageInfo2 packageInfo;
    /** 获取手机的信息 */
    private PhoneInfo phoneInfo;
    /** Uncaught Exception Handler flag */
    private boolean exceptionHandlerInstalled = false;
    
    /** 获取的AppId是否经历过测试 */
    private boolean appIdVerified = false;
    
    /** 获取的DeviceId是否经历过测试 */
    private boolean deviceIdVerified = false;
    
    /** 获取的DefaultId是否经历过测试 */
    private boolean defaultIdVerified = false;
    
    /**
     * The handler must be assigned before the two sends at the end, because sendDelayedMessage
     * drops messages while the handler is null. The config is also loaded synchronously here, so
     * event lines can read it before message 0 reloads it.
     */
    private AnalyticsTracker (Context context)
    {
        this.context = context;
        // The second argument is the thread priority passed to HandlerThread. The thread must be
        // started before getLooper is called, or there is no looper to bind.
        HandlerThread handlerThread = new HandlerThread("com.lanvenor.analytics.AnalyticsTracker", 1);
        handlerThread.start();
        // Every handleMessage call runs on this one thread. Identity sync, event-line building and
        // counter updates therefore never run at the same time as each other.
        this.handler = new MessageHandler(handlerThread.getLooper());
        this.appIdProvider = new AppIdProvider(this.context);
        this.deviceIdProvider = new DeviceIdProvider(this.context);
        this.roleIdProvider = new RoleIdProvider(this.context);
        this.defaultIdProvider = new DefaultIdProvider(this.context);
        this.eventStartTimes = new HashMap<String, Long>();
        this.packageInfo = new AppPackageInfo(this.context);
        this.phoneInfo = new PhoneInfoCollector(this.context);
        this.config = AnalyticsConfig.getInstance(this.context);
        
        // Message 0 (config fetch) is queued before message 1 (identity), both with zero delay, so
        // the looper handles the config first.
        this.sendDelayedMessage(0, 0L);
        this.sendIdentifyMessage();
    }
    
    /**
     * 返回一个AnalyticsTracker对象
     * 
     * @param context 调用者的程序上下文对象,获取应用程序配置信息
     * @return 返回工具类对象AnalyticsTracker
     */
    protected static synchronized AnalyticsTracker getTracker (Context context)
    {
        // A null context is logged and yields null, so callers must check the result before use.
        if (context == null) 
        {
            Log.e("DotAnalytics.Tracker", "EventTracker.createTracker got a null context object!");
            return null;
        }

        // Keying by the application context means every Activity or Service context of the same
        // app resolves to the same tracker.
        Context key = context.getApplicationContext();
        AnalyticsTracker tracker;
        // The check and the insert happen under one lock, so two threads can't both create a
        // tracker for the same key.
        synchronized (trackers) 
        {
            if (!trackers.containsKey(key)) 
            {
                tracker = new AnalyticsTracker(key);
                trackers.put(key, tracker);
            } else 
            {
                tracker = trackers.get(key);
            }
        }

        return tracker;
    }
    
    /**
     * 发送身份信息同步信息 
     */
    private final void sendIdentifyMessage(){ 
        // Queues message 1. The constructor calls it, and so does buildEventLine while ID
        // correction is enabled and any ID is unverified.
        this.sendDelayedMessage(1, 0L);
    } 
    
    /**
     * 获取AppId
     * 
     * @return 当前设备的唯一AppId
     */
    protected final String getAppId()
    {
        // The appId stored in the "userInfo" preference wins. When it is missing or "", the
        // provider's value is used. For example, a userInfo without "appId" returns
        // appIdProvider.getAppId().
        JSONObject params = Preferences.getJson(this.context, "userInfo");
        String appId = JsonUtils.getStringOrNull(params, "appId"); 
        return (appId != null && !appId.equals("")) ? appId : this.appIdProvider.getAppId();
    }
    
    /**
     * 获取DeviceId
     * @return 当前设备的唯一DeviceId
     */
    protected final String getDeviceId()
    {
        // Same rule as getAppId: the stored non-empty deviceId wins, and otherwise the provider's
        // value is returned.
        JSONObject params = Preferences.getJson(this.context, "userInfo");
        String deviceId = JsonUtils.getStringOrNull(params, "deviceId");
        return (deviceId != null && !deviceId.equals("")) ? deviceId : this.deviceIdProvider.getDeviceId();
    }
    
    /**
     * 获取用户默认ID列表
     * @return 默认ID列表或空值
     */
    protected final JSONObject getDefaultIdList()
    {
        // Returns null when no userInfo is stored or when it lacks "deftIdList". The missing key
        // makes getJSONObject throw, and that exception is only logged.
        JSONObject ids = null;
        JSONObject params = Preferences.getJson(this.context, "userInfo");
        if (params != null) 
        {
            try 
            {
                ids = params.getJSONObject("deftIdList");
            } catch (JSONException ex) 
            {
                Logger.log(this.context, "DotAnalytics.Tracker", "Exception to get deftIdList", ex);
            }
        }
        return ids;
    }
    
    /**
     * 记录事件开始的时间
     * 记录的目的是为了在事件结束的时候计算事件耗时
     * 
     * @param eventName 要记录的事件的Id号
     */
    protected final void markEventStart(String eventName)
    {
        // The time is taken before the lock. Calling again with the same name overwrites the
        // earlier start, so only the latest start is timed.
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this.eventStartTimes)
        {
            this.eventStartTimes.put(eventName, currentTimeMillis);
        }
    }
    
    /**
     * 在上报事件之前应该调用该函数构建事件行的头部
     * 
     * @return 构建好格式的行首
     */
    protected final String buildLogPrefix()
    {
        // The zone and DST offsets are subtracted before formatting in the default zone, so the
        // printed time is UTC. For example, 10:00 local in UTC+8 has an offset of 28 800 000 ms
        // and prints as 02:00. The prefix ends with a tab so the event line can follow directly.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -offset);
        
        return ">" + sdf.format(AnalyticsTracker.toDate(cal.getTimeInMillis())) + 
                " - " + this.config.channel + '\t' + 
                AnalyticsConfig.sdkVersion + '\t' + 
                AnalyticsConfig.sdkName + '\t';
    }
    
    /**
     * 创建要写入的一行记录
     * 
     * @param eventName 事件的Id号
     * @param priority 事件优先级
     * @return 表一行数据拼接成字符串
     */
    protected final String buildEventLine(String eventName, int priority)
    {
        // Runs on the handler thread for each what-2 message. The start time is removed as it is
        // read, so a duration is reported once. A later event with the same name gets NULL unless
        // markEventStart is called again.
        Long startTime = null;
        synchronized (this.eventStartTimes)
        {
            startTime = this.eventStartTimes.get(eventName);
            this.eventStartTimes.remove(eventName);
        }
        
        // When the local "eventCount" preference is gone but a Settings.System copy exists, the
        // counters are restored from that copy before being incremented.
        String backup = readSystemSetting(context.getPackageName() + "_eventCount");
        if(backup != null && Preferences.getJson(context, "eventCount") == null){ 
            Logger.log(context, "DotAnalytics.Tracker", "EventCount preferences is null, load it from system.settings");
            Preferences.putJson(context, "eventCount", parseJson(backup));
        }
        
        // Per-event counter. A name not yet stored starts from 0, so its first line carries 1. A
        // stored 4 becomes 5, and the 5 is both saved and written into the line.
        long eventCount = JsonUtils.getLongOrDefault(Preferences.getJson(this.context, "eventCount"), eventName, 0L) + 1L;
        Preferences.putJson(this.context, "eventCount", JsonUtils.putValue(Preferences.getJson(this.context, "eventCount"), eventName, eventCount));
        
        // Mirrors every counter into Settings.System after each event. Writing there needs the
        // WRITE_SETTINGS permission.
        writeSystemSetting(context.getPackageName() + "_eventCount", JsonUtils.jsonToString(Preferences.getJson(this.context, "eventCount")));
        
        /* -- 判断行为信息同步过程 -- */
        if(this.config.idCorrectionEnabled && (!appIdVerified || !deviceIdVerified || !defaultIdVerified)){
            // Runs only while idCorrectionEnabled is set and at least one ID flag is false. The
            // identity message is queued behind the message now being handled on this same thread,
            // so it can't change the flags before this line is built.
            Logger.log(this.context, "DotAnalytics.Tracker", "App Id state: " + appIdVerified + ", Device Id state: " + deviceIdVerified
                    + ", Default Id state: " + defaultIdVerified + ", Run the id correcting process ...");
            sendIdentifyMessage();  // 开始进行ID同步过程
            /* -- ID 同步成功，在随机延迟后flush数据 -- */
            if(appIdVerified && deviceIdVerified && defaultIdVerified){
                Long timeDelta = config.flushDelayMax - config.flushDelayMin;
                Long fireTime = System.currentTimeMillis() + config.flushDelayMin + new Random(System.currentTimeMillis()).nextInt(timeDelta.intValue());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Logger.log(this.context, "DotAnalytics.Tracker", "Id correct successfull, flush fixed data in : " + sdf.format(AnalyticsTracker.toDate(fireTime)));
                flushEvents(fireTime);  // 将修复的数据flush到缓存中
            }
        }
        
        // Field order: appId, manufacturer, model, OS version, network type, resolution, carrier,
        // user type, user role, priority, event count, current time in ms, then the duration or
        // NULL. All fields are tab-separated and the line ends with a tab so the body can follow.
        StringBuilder line = new StringBuilder();
        line.append(this.getAppId()).append('\t').
            append(this.phoneInfo.getManufacturer()).append('\t').
            append(this.phoneInfo.getModel()).append('\t').
            append(this.phoneInfo.getOsVersion()).append('\t').
            append(this.phoneInfo.getNetworkType()).append('\t').
            append(this.phoneInfo.getResolution()).append('\t').
            append(this.phoneInfo.getCarrier()).append('\t');
        // User type defaults to 1 when none is stored. The identity step stores 1 for a new user
        // and 2 for a recalled one.
        line.append(JsonUtils.getIntOrDefault(Preferences.getJson(this.context, "idInfo"), context.getPackageName() + "_userType", 1)).append('\t');
        String userRole = JsonUtils.getStringOrNull(Preferences.getJson(this.context, "idInfo"), context.getPackageName() + "_userRole");
        // When no role has been stored yet, the fifteen-zero string fills the role column.
        line.append(userRole != null ? userRole : "000000000000000").append('\t').append(priority).append('\t').
             append(eventCount).append('\t').
             append(System.currentTimeMillis());
        if (startTime != null)
        {
            // For example, a start of 1000 and a current time of 1350 write 350.
            long duration = System.currentTimeMillis() - startTime;
            line.append('\t').append(duration).append('\t');
        }else
        {
            line.append('\t').append("NULL").append('\t');
        }
        
        return line.toString();
    }
    
    /**
     * 创建一个基本的事件信息，比如创建一个Crash事件的行
     * 
     * @param eventName 事件的Id号
     * @param eventType 事件的类型Id
     * @return 组成事件行的字符串
     */
    private String buildBasicLine(String eventName, short eventType){
        // Body layout shared by all builders: name, type, version name, message or process,
        // payload, ending in a newline. Here both the message and payload columns hold NULL.
        StringBuilder line = new StringBuilder();
        line.append(eventName).append('\t').
             append(eventType).append('\t').
             append(packageInfo.getVersionName()).append('\t');
        line.append("NULL").append('\t').
             append("NULL").append('\n');
        return line.toString();
    }
    
    /**
     * 创建一个带基本信息和事件描述的事件信息
     * 
     * @param eventName 事件的Id号
     * @param eventType 事件的类型Id
     * @param eventMessage 事件的描述信息
     * @return 组成事件行的字符串
     */
    private String buildLineWithMessage(String eventName, short eventType, String eventMessage){
        if (eventMessage == null) {
            // A null message produces the same body as trackEvent, with NULL in both trailing
            // columns.
            return this.buildBasicLine(eventName, (short) 2);
        }else
        {
            // The message fills the fourth column and the payload column stays NULL. The type
            // written is the literal 2.
            StringBuilder line = new StringBuilder();
            line.append(eventName).append('\t').
                 append(2).append('\t').
                 append(packageInfo.getVersionName()).append('\t').
                 append(eventMessage).append('\t');
            line.append("NULL").append('\n');
            return line.toString();
        }
    }
    
    /**
     * 创建一个Crash事件信息
     * 
     * @param eventName 事件的Id号
     * @param eventMessage 事件的描述信息
     * @param throwable 异常信息
     * @return 组成事件行的字符串
     */
    private String buildExceptionLine(String eventName, String eventMessage, Throwable throwable){
        // A null throwable leaves the writer empty, so StackTrace is stored as an empty string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        if (throwable != null) 
        {
            throwable.printStackTrace(pw);
        }
        
        // Wrapping the trace in JSON escapes its newlines, so the multi-line stack trace stays on
        // a single log line.
        JSONObject json = new JSONObject();
        try
        {
            json.put("StackTrace", sw.toString());
        }catch(JSONException e)
        {
            Logger.log(context, "DotAnalytics.Tracker", "Put exception event failed", e);
        }
        
        if (eventMessage == null) 
        {
            // Exception bodies use type 3 and put the current process name in the fourth column.
            // The message, or NULL, goes in the fifth, followed by the JSON trace.
            return eventName + '\t' + 3 + '\t' + packageInfo.getVersionName() + '\t' + AppUtils.getProcessName(context) + '\t' + "NULL" + '\t' + json.toString() + '\n';
        } else {
            return eventName + '\t' + 3 + '\t' + packageInfo.getVersionName() + '\t' + AppUtils.getProcessName(context) + '\t' + eventMessage + '\t' + json.toString() + '\n';
        }
    }
    
    /**
     * 跟踪事件
     * 
     * @param eventName 事件的Id号
     * @param priority 事件的优先级
     */
    protected final void trackEvent(String eventName, int priority)
    {
        // Every track method only builds the body and queues it. The prefix, counter and timestamp
        // are added later on the handler thread, so they reflect processing time rather than call
        // time.
        String line = this.buildBasicLine(eventName, (short) 2);
        this.enqueueTrack(eventName, line, priority);
    }
    
    /**
     * 跟踪一个带消息体的事件
     * 
     * @param eventName 事件的Id号
     * @param eventMessage 事件的描述信息
     * @param priority 事件优先级
     */
    protected final void trackEventWithBody(String eventName, String eventMessage, int priority)
    {
        String line = this.buildLineWithMessage(eventName, (short) 2, eventMessage);
        this.enqueueTrack(eventName, line, priority);
    }
    
    /**
     * 跟踪一个Json类型的可序列化的事件信息
     * 
     * @param eventName 事件的Id号
     * @param properties 事件的具体参数信息
     * @param priority 事件优先级
     */
    protected final void trackEventWithJson(String eventName, JSONObject properties, int priority)
    {
        String line = null;
        if (properties == null) 
        {
            line = this.buildLineWithMessage(eventName, (short) 2, null);
        } else 
        {
            // The properties object is serialised with toString into the fifth column, with the
            // message column set to NULL.
            line = eventName + '\t' + 2 + '\t' + this.packageInfo.getVersionName() + '\t' + "NULL" + '\t' + properties + '\n';
        }
        this.enqueueTrack(eventName, line, priority);
    }
    
    /**
     * 跟踪一个普通的Java对象类型的事件信息，它内部实现会尝试将类型转换为json对象
     * 
     * @param eventName 事件的Id号
     * @param properties 事件的具体参数信息
     * @param priority 事件优先级
     */
    protected final void trackEventWithProperties(String eventName, Map<String, Object> properties, int priority)
    {
        // A null map falls back to a plain event. JSONObject(Map) throws NullPointerException on a
        // null key; that exception is caught and logged, and the event is dropped.
        if (properties == null) 
        {
            this.trackEvent(eventName, priority);
        } else {
            try
            {
                JSONObject json = new JSONObject(properties);
                this.trackEventWithJson(eventName, json, priority);
            } catch (NullPointerException e)
            {
                Logger.log(context, "DotAnalytics.Tracker", "Can't have null keys in the properties of track!", e);
            }
        }
    }
    
    /**
     * 跟踪一个异常事件
     * 
     * @param eventName 事件的Id号
     * @param eventMessage 事件的描述信息
     * @param throwable 异常的信息
     * @param priority 事件优先级
     */
    protected final void trackException(String eventName, String eventMessage, Throwable throwable, int priority)
    {
        // Gated by the config's trackExceptions. Message 0 may replace the config on the handler
        // thread, so the value read depends on whether the config fetch has already run.
        if (this.config.trackExceptions) 
        {
            String line = this.buildExceptionLine(eventName, eventMessage, throwable);
            this.enqueueTrack(eventName, line, priority);
        }
    }
    
    /**
     * 安装默认的未捕获异常处理器，捕获UncaughtException
     */
    protected final synchronized void installExceptionHandler()
    {
        // The instance lock plus this flag make sure only one wrapper is installed, however often
        // message 0 or a caller invokes this method.
        if (!exceptionHandlerInstalled) 
        {
            // The previous default handler is captured so the wrapper can pass the crash on after
            // recording it.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public final void uncaughtException (Thread t, Throwable ex)
                {
                    // Queued with priority 2, then the thread waits up to 2000 ms for the handler
                    // thread to drain its queue, so the line is written before the previous
                    // handler usually ends the process.
                    trackException("UNCAUGHT_EXCEPTION", String.valueOf(ex), ex, 2);
                    awaitMessages(2000L);  // 等待异常事件写入后再交给之前的处理器
                    // The crash is only passed on when a previous handler existed. Otherwise no
                    // handler runs after this one.
                    if (previousHandler != null) 
                    {
                        previousHandler.uncaughtException(t, ex);
                    }
                }
            });
            exceptionHandlerInstalled = true;
        }
    }
    
    /**
     * 发送所有的事件数据
     * 
     * @param time 指定发送数据的时间
     */
    protected final void flushEvents(long time)
    {
        // A sender is fetched with the current config on every call, so a config replaced by
        // message 0 takes effect on the next flush.
        EventSender sender = getSender(this.context);
        sender.flushAt(time);
    }
    
    /**
     * 按照指定的优先级发送相应的数据
     * 
     * @param priority 事件优先级
     * @param time 指定发送数据的时间
     */
    protected final void flushWithPriority(int priority, long time)
    {
        EventSender sender = getSender(this.context);
        sender.flushAt(priority, time);
    }
    
    /**
     * 立即发送事件
     */
    protected final void flushNow()
    {
        // Asks the sender to flush with zero delay.
        EventSender sender = getSender(this.context);
        sender.flushDelayed(0L);
    }
    
    /**
     * 发送在线消息,用来保证用户存活的
     */
    protected final void trackAlive()
    {
        // The alive event is only queued, so keepAlive can run before its line has been written.
        trackEvent("ALIVE_EVENT", 2);
        EventSender sender = getSender(this.context);
        sender.keepAlive();
    }
    
    /**
     * 等待Handler处理完此前发送的消息（配置、身份同步与事件），最多等待timeout毫秒
     * 
     * @param timeout 最长等待时间
     */
    protected final void awaitMessages(long timeout)
    {
        // The looper runs messages in order and every send here uses zero delay. So when this
        // runnable runs, all messages queued before it have been handled. After the timeout the
        // method returns without it, and an interruption also returns early after logging.
        final CountDownLatch done = new CountDownLatch(1);
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                done.countDown();
            }
        });
        try
        {
            done.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            Logger.log(this.context, "DotAnalytics.Tracker", "Interrupted on awaiting the tracker messages");
        }
    }
    
    /**
     * 向Handler里面发送MESSAGE消息
     * @param what 事件的类型Id号
     * @param delayTime 延迟时间
     */
    private void sendDelayedMessage(int what, long delayTime){
        synchronized (this.lock)
        {
            // Message.obtain reuses a pooled Message. Only the what code is set; messages 0 and 1
            // carry no data.
            Message msg = Message.obtain();
            msg.what = what;
            if (this.handler == null) 
            {
                Logger.log(this.context, "DotAnalytics.Tracker", "No handler, dropping a message: " + msg.what);
            } else 
            {
                Logger.log(this.context, "DotAnalytics.Tracker", "send a delayed message: " + msg.what + ", delayed: " + delayTime);
                this.handler.sendMessageDelayed(msg, delayTime);
            }
        }
    }
    
    /**
     * 在指定优先级情况下向Handler里面发送MESSAGE消息
     * 
     * @param name 事件的Id号
     * @param body 事件的具体信息
     * @param priority 事件的优先级
     */
    private void enqueueTrack(String name, String body, int priority)
    {
        synchronized (this.lock)
        {
            // The keys "name", "body" and "prior" must match the reads in the what-2 branch of
            // MessageHandler.
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("name", name);
            data.putString("body", body);
            data.putInt("prior", priority);
            // what 2 marks an event message for the handler.
            msg.what = 2;
            msg.setData(data);
            if (this.handler == null) 
            {
                Logger.log(this.context, "DotAnalytics.Tracker", "No handler, dropping a message: " + msg.what);
            } else
            {
                Logger.log(this.context, "DotAnalytics.Tracker", "send a delayed message: " + msg.what + ", delayed: " + 0);
                this.handler.sendMessageDelayed(msg, 0L);
            }
        }
    }
    
    /*----------------- Settings.System 读写 ---------------*/
    
    /**
     * 读取配置
     * @param key 设置中的主键
     * @return 该键值对映射的系统配置文件中的值
     */
    private String readSystemSetting(String key){
       // Returns null when the key has never been written, and callers use that to skip restoring.
       return Settings.System.getString(context.getContentResolver(), key);
    }
    
    /**
     * 写入配置信息
     * @param key 设置中的主键
     * @param value 该键映射的结果
     */
    private void writeSystemSetting(String key, String value){
        // Stores the value as a string under the given key. Callers pass serialised JSON.
        Settings.System.putString(context.getContentResolver(), key, value);
    }
   
    /**
     * 处理MESSAGE,作为Handler的内部加强
     */
    private final class MessageHandler extends Handler
    {
        public MessageHandler (Looper looper)
        {
            // Binds to the tracker's HandlerThread looper, so handleMessage never runs on the
            // caller's thread.
            super(looper);
        }

        @Override
        public final void handleMessage (Message msg)
        {
            // Dispatch codes: 0 reloads the config, 1 syncs identity and 2 writes an event line.
            // Any other code is ignored.
            if (msg.what == 0) 
            {
                // Replaces the constructor's config and fetches it on this thread. That is why
                // trackException and getSender may see different settings before and after this
                // message.
                config = AnalyticsConfig.getInstance(context);
                config.fetch();  // Fetch the configurations
                if (config.catchUncaught)
                {
                    installExceptionHandler();
                }

                /* -- 监听应用包的变化 -- */
                if(config.monitorPackages){
                    // Each message 0 registers a new PackageMonitor. The constructor sends message
                    // 0 once per tracker.
                    context.registerReceiver(new PackageMonitor(), PackageMonitor.INTENT_FILTER);
                }
            } else if (msg.what == 1) 
            {
                /* -- 从Settings.System的备份中恢复信息，防止更换签名后数据丢失 -- */
                String packageName = context.getPackageName();  // 包名
                // Restores idInfo from Settings.System only when the local preference is missing,
                // so a local copy always takes precedence.
                String backup = readSystemSetting(context.getPackageName() + "_idInfo");
                if(backup != null && Preferences.getJson(context, "idInfo") == null){ 
                    Preferences.putJson(context, "idInfo", parseJson(backup));
                }
                boolean reCall = false; 
                // A Settings.System userInfo copy with no local userInfo means a recalled user.
                // The user type becomes 2, userInfo is restored, and USER_RECALL is queued at the
                // end.
                String userBackup = readSystemSetting(context.getPackageName() + "_" + "userInfo");
                if(userBackup != null && Preferences.getJson(context, "userInfo") == null){
                    Logger.log(context, "DotAnalytics.Tracker", "This is a recall user, update user type to settings.system or somewhere.");
                    Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_userType", Short.valueOf((short) 2)));
                    reCall = true;
                    Logger.log(context, "DotAnalytics.Tracker", "Settings.System had backup about userInfo, sync it to local preference.");
                    Preferences.putJson(context, "userInfo", parseJson(userBackup));
                }
                
                try
                {
                    /* -- 判断用户、应用和设备标识码是否有效，进行第二层判断 -- */
                    JSONObject userInfo = Preferences.getJson(context, "userInfo");
                    // isUpdate starts from the stored userInfoChanged flag. Once that flag is set,
                    // every identity run rewrites userInfo and the backups.
                    boolean isUpdate = JsonUtils.getBooleanOrFalse(Preferences.getJson(context, "flag"), "userInfoChanged");
                    if (userInfo != null) {
                        Logger.log(context, "DotAnalytics.Tracker", "userInfo is not null, update it if necessary.");
                        // A userInfo without deftIdList or subscriberList makes these calls throw.
                        // The rest of the step is then skipped and the JSONException is logged.
                        JSONObject idsList = userInfo.getJSONObject("deftIdList");
                        JSONArray rolesList = userInfo.getJSONArray("subscriberList");
                        // 1.判断应用标识码
                        String appId = appIdProvider.getAppId();
                        // A stored "TRUE" marks the appId as verified. Otherwise the provider's
                        // appId is accepted only if it contains the package name; for example,
                        // package a.b accepts a.b_123 but not 123.
                        String appIdOk = JsonUtils.getStringOrNull(Preferences.getJson(context, "idInfo"), packageName + "_appIdOk");
                        if(appIdOk != null && appIdOk.equals("TRUE")){
                            appIdVerified = true;
                        }
                        if((appIdOk == null || !appIdOk.equals("TRUE")) && appId != null && appId.contains(packageName)){
                            userInfo.put("appId", appId);
                            userInfo.put("application", packageName);  // 修改应用包名
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), "appId", appId));
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_appIdOk", "TRUE"));
                            appIdVerified = true;
                            isUpdate = true;
                        }
                        // 2.判断设备标识码
                        String deviceId = deviceIdProvider.getDeviceId();
                        // Device IDs follow the same TRUE-flag pattern. A device ID is accepted
                        // only when it does not contain the fifteen-zero string.
                        String deviceIdOk = JsonUtils.getStringOrNull(Preferences.getJson(context, "idInfo"), packageName + "_deviceIdOk");
                        if(deviceIdOk != null && deviceIdOk.equals("TRUE")){
                            deviceIdVerified = true;
                        }
                        if((deviceIdOk == null || !deviceIdOk.equals("TRUE")) && !deviceId.contains("000000000000000")){
                            userInfo.put("deviceId", deviceId);
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_deviceIdOk", "TRUE"));
                            deviceIdVerified = true;
                            isUpdate = true;
                        }
                        // 3.判断角色ID标识吗
                        String role = roleIdProvider.getRole();
                        String defaultId = defaultIdProvider.getDefaultId();
                        // The flag key includes the role, so each role has its own verified state.
                        // A new role starts unverified.
                        String roleIdOk = JsonUtils.getStringOrNull(Preferences.getJson(context, "idInfo"), packageName + "_" + role + "_defaultIdOk");
                        if(roleIdOk != null && roleIdOk.equals("TRUE")){
                            defaultIdVerified = true;
                        }
                        // For an unknown role, the role is added to subscriberList. Its default ID
                        // is verified when valid; otherwise the stored appId is used as that
                        // role's default.
                        if(!idsList.has(role)){ // list not has the role, add it
                            rolesList.put(role);
                            if(!defaultId.contains("000000000000000")){
                                Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_" + role + "_defaultIdOk", "TRUE"));
                                defaultIdVerified = true;
                            }else{
                                defaultId = userInfo.getString("appId");
                            }
                            idsList.put(role, defaultId);  // 补充默认ID
                            userInfo.put("subscriberList", rolesList);
                            userInfo.put("deftIdList", idsList);
                            isUpdate = true;
                        }else{ // list already contained the id, do some judge
                            // For a known but unverified role, a valid default ID replaces the
                            // stored one and marks it verified. A still-invalid one leaves the
                            // entry as it was.
                            if(idsList.has(role) && (roleIdOk == null || !roleIdOk.equals("TRUE")) && !defaultId.contains("000000000000000")){
                                idsList.put(role, defaultId); // replace the new id
                                userInfo.put("subscriberList", rolesList);
                                userInfo.put("deftIdList", idsList);
                                Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_" + role + "_defaultIdOk", "TRUE"));
                                defaultIdVerified = true;
                                isUpdate = true;
                            }
                        }
                        /* -- 补充用户角色信息到数据持久化文件中，并处理可能存在的用户角色的更替 -- */
                        Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_userRole", role));
                        // On a change, userInfo gets fresh phone info, a timestamp and purpose 1.
                        // It is saved, the userInfoChanged flag is set, and both userInfo and
                        // idInfo are mirrored into Settings.System.
                        if (isUpdate) // 如果用户信息发生了变化，更新
                        {
                            userInfo.put("phoneInfo", phoneInfo.getPhoneInfo());
                            userInfo.put("timestamp", System.currentTimeMillis());
                            userInfo.put("purpose", 1);
                            Preferences.putJson(context, "userInfo", userInfo);
                            Preferences.putJson(context, "flag", JsonUtils.putValue(Preferences.getJson(context, "flag"), "userInfoChanged", true));
                            // Backup data to system.settings
                            writeSystemSetting(context.getPackageName() + "_" + "userInfo", JsonUtils.jsonToString(userInfo));
                            writeSystemSetting(context.getPackageName() + "_idInfo", JsonUtils.jsonToString(Preferences.getJson(context, "idInfo")));
                        }
                    } else
                    {
                        // No local userInfo and no backup: a new user. A fresh record is built,
                        // stored twice and backed up, and USER_INCREASE is queued.
                        Logger.log(context, "DotAnalytics.Tracker", "userInfo is null, this is a new device, generate user info for it.");
                        String appId = appIdProvider.getAppId();
                        if(appId != null && appId.length() > 0 && appId.contains(packageName)){ // AppId包含包名
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_appIdOk", "TRUE"));
                            appIdVerified = true;
                        }else{
                            appId = appIdProvider.getAppId();
                        }
                        Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "appId", appId));
                        // New users get type 1, which buildEventLine writes until a recall sets it
                        // to 2.
                        Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_userType", Short.valueOf((short) 1)));
                        String deviceId = deviceIdProvider.getDeviceId();
                        String defaultId = defaultIdProvider.getDefaultId();
                        String role = roleIdProvider.getRole();
                        JSONObject info = new JSONObject();
                        info.put("appId", appId);
                        info.put("application", packageName);
                        info.put("versionCode", packageInfo.getVersionCode());
                        info.put("signature", packageInfo.getSignature());
                        // Without a valid device ID the appId goes into the deviceId field, and
                        // the device stays unverified so later runs can retry.
                        if (!deviceId.contains("000000000000000")) 
                        {
                            info.put("deviceId", deviceId);
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_deviceIdOk", "TRUE"));
                            deviceIdVerified = true;
                        } else
                        {
                            info.put("deviceId", appId);
                        }
                        
                        JSONArray roles = new JSONArray();
                        roles.put(role);
                        info.put("subscriberList", roles);
                        JSONObject defaultIds = new JSONObject();
                        // A valid default ID becomes the role's default. Otherwise the appId is
                        // used for it, as the inline note says.
                        if (!defaultId.contains("000000000000000")) 
                        {
                            Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_" + role + "_defaultIdOk", "TRUE"));
                            defaultIdVerified = true;
                            appId = defaultId;
                        }
                        defaultIds.put(role, appId); // 默认ID无效时使用AppId值
                        info.put("deftIdList", defaultIds);
                        info.put("phoneInfo", phoneInfo.getPhoneInfo());
                        info.put("timestamp", System.currentTimeMillis());
                        
                        // 将用户角色更新保存至缓存文件
                        Preferences.putJson(context, "idInfo", JsonUtils.putValue(Preferences.getJson(context, "idInfo"), packageName + "_userRole", role));
                        
                        // 全新用户，保存新增用户信息
                        info.put("purpose", 0);
                        // The record is saved under userInfoNewly with purpose 0 and the
                        // userInfoNewlyChanged flag. It is then saved as userInfo with purpose 1.
                        Preferences.putJson(context, "userInfoNewly", info);
                        Preferences.putJson(context, "flag", JsonUtils.putValue(Preferences.getJson(context, "flag"), "userInfoNewlyChanged", true));
                        info.put("purpose", 1);
                        Preferences.putJson(context, "userInfo", info);
                        
                        // Backup data to system.settings
                        writeSystemSetting(context.getPackageName() + "_" + "userInfo", JsonUtils.jsonToString(info));
                        writeSystemSetting(context.getPackageName() + "_idInfo", JsonUtils.jsonToString(Preferences.getJson(context, "idInfo")));
                        
                        // Requests a flush at time 0, then queues the new-user event with priority
                        // 0. The event is handled after this message finishes.
                        flushEvents(0L);
                        trackEvent("USER_INCREASE", 0);  // 新增用户，上传新用户事件
                    }
                    
                    // reCall can only be set by the backup-restore step above, and its event is
                    // queued after the whole identity pass.
                    if(reCall){
                        trackEvent("USER_RECALL", 0);  // 用户回招,发送回招事件
                    }
                    
                } catch (JSONException e)
                {
                    // Flags set before the exception keep their values. Later ID checks in this
                    // pass are skipped until the next message 1.
                    Logger.log(context, "DotAnalytics.Tracker", "Exception to identify user info", e);
                }
            } else if (msg.what == 2) 
            {
                // Reads back the data enqueueTrack stored. The final line is prefix, then the
                // event line ending in a tab, then the body, which ends in a newline.
                Bundle data = msg.getData();
                String name = data.getString("name");
                String body = data.getString("body");
                int prior = data.getInt("prior");
                String line = buildLogPrefix() + buildEventLine(name, prior) + body;
                // A new LogWriter is built per event with the event's priority.
                new LogWriter(prior).log(line);
            }
        }
    }
    
    /**
     * 构造一个相关的EventSender对象
     * @param context 调用者的相关的Context对象
     * @return 返回一个EventSender对象
     */
    private EventSender getSender(Context context){
        // EventSender.getInstance receives whatever config this tracker holds at call time.
        return EventSender.getInstance(context, config);
    }
    
    /**
     * 将指定时间转换为java.util.Date对象
     * 
     * @param millis 需要转换的毫秒级时间
     * @return 返回java.util.Date类型的对象
     */
    private static Date toDate(long millis)
    {
        // Wraps the millisecond value in a Calendar and returns its Date. buildLogPrefix and the
        // flush log use this.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTime();
    }
    
    private static JSONObject parseJson(String json)
    {
        // Returns null for null or malformed input. In that case the callers' putJson receives
        // null instead of a restored object.
        JSONObject result = null;
        if(json != null){
            try {
                result = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
