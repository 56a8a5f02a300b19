package com.lanvenor.analytics;

import android.content.Context;

import com.lanvenor.analytics.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings of the SDK, one object per application context. Each field starts at its working
 * default; fetch() applies the collector address and channel kept in Preferences under "config".
 */
public final class AnalyticsConfig {
    public static final String sdkName = "DotAnalytics";
    public static final String sdkVersion = "1.1.0";

    /**
     * Keyed by the application context, so every caller in one app shares a single config.
     */
    private static final Map<Context, AnalyticsConfig> configs = new HashMap<Context, AnalyticsConfig>();

    private final Context context;

    /** Where EventSender uploads the archives */
    public String collectorUrl = "http://collector.example:16090/upload";
    public String channel = "default";

    public boolean catchUncaught = true;
    public boolean trackExceptions = true;
    public boolean monitorPackages = true;
    public boolean idCorrectionEnabled = true;

    /** Random delay of the flush after a successful id correction */
    public long flushDelayMin = 60 * 1000L;
    public long flushDelayMax = 10 * 60 * 1000L;

    /** Compressed bytes that fill one upload per priority; p0 goes out on every roll */
    public long p0BulkSize = 0L;
    public long p1BulkSize = 10 * 1024L;
    public long p2BulkSize = 100 * 1024L;
    public double compressRatio = 0.25;

    /** Active log size that rolls it; p0 and p1 roll as soon as they hold a line */
    public long p0RolloverSize = 25L;
    public long p1RolloverSize = 25L;
    public long p2RolloverSize = 64 * 1024L;

    /**
     * Seven days is 604,800,000 ms.
     */
    public long maxHistoryMillis = 7 * 24 * 3600 * 1000L;

    /** Logs older than this are archived at the next roll */
    public long elapseInterval = 3600 * 1000L;
    public long elapseDelayMin = 0L;
    public long elapseDelayMax = 5 * 60 * 1000L;
    public long repairDelayMin = 0L;
    public long repairDelayMax = 60 * 1000L;

    private AnalyticsConfig(Context context) {
        this.context = context;
    }

    public static synchronized AnalyticsConfig getInstance(Context context) {
        Context key = context.getApplicationContext();
        AnalyticsConfig config = configs.get(key);
        if (config == null) {
            config = new AnalyticsConfig(key);
            configs.put(key, config);
        }
        return config;
    }

    /**
     * Only the settings present in the stored blob replace the current values.
     */
    public final void fetch() {
        // Only these two fields can be replaced. Every other field keeps its default.
        JSONObject settings = Preferences.getJson(context, "config");
        String url = JsonUtils.getStringOrNull(settings, "collectorUrl");
        // A setting that is absent leaves the current value in place, including any set by an
        // earlier fetch.
        if (url != null) {
            collectorUrl = url;
        }
        String channelSetting = JsonUtils.getStringOrNull(settings, "channel");
        if (channelSetting != null) {
            channel = channelSetting;
        }
    }
}
