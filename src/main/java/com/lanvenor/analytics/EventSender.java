/*
 * Uploads the gzipped archives in files/analytics-logs to the config's collector address, one HTTP
 * POST per file, and deletes each file the collector answered with 200. Callers only post messages
 * to a handler thread created with the sender; the message's what is the priority, and each
 * message scans the folder on that thread, so uploads from one sender run one after another.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanvenor.analytics.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the gzipped log archives of files/analytics-logs to the collector address of the
 * config, on its own thread, and deletes each archive that the collector accepted.
 */
public final class EventSender {
    private static final String LOGTAG = "DotAnalytics.Sender";
    /** Message tag that uploads the archives of every priority */
    private static final int ALL_PRIORITIES = 3;

    /**
     * One sender per application context, each with its own handler thread.
     */
    private static final Map<Context, EventSender> senders = new HashMap<Context, EventSender>();

    private final Context context;
    private final AnalyticsConfig config;
    private final Handler handler;

    private EventSender(Context context, AnalyticsConfig config) {
        this.context = context;
        this.config = config;
        HandlerThread handlerThread = new HandlerThread("com.lanvenor.analytics.EventSender");
        handlerThread.start();
        this.handler = new SendHandler(handlerThread.getLooper());
    }

    public static synchronized EventSender getInstance(Context context, AnalyticsConfig config) {
        Context key = context.getApplicationContext();
        EventSender sender = senders.get(key);
        if (sender == null) {
            sender = new EventSender(key, config);
            senders.put(key, sender);
        }
        return sender;
    }

    /**
     * Uploads every priority's archives at the given epoch millis; a past time means now.
     */
    public final void flushAt(long time) {
        flushAt(ALL_PRIORITIES, time);
    }

    public final void flushAt(int priority, long time) {
        // A time in the past is clamped to a zero delay; e.g. 5000 ms ago sends the message at
        // once.
        long delay = Math.max(0L, time - System.currentTimeMillis());
        handler.sendMessageDelayed(handler.obtainMessage(priority), delay);
    }

    public final void flushDelayed(long delay) {
        flushAt(System.currentTimeMillis() + delay);
    }

    public final void keepAlive() {
        // Schedules an immediate upload of every priority.
        flushDelayed(0L);
    }

    private void upload(int priority) {
        // Example: priority 1 matches "x.p1.gz"; ALL_PRIORITIES uses ".gz", which matches every
        // archive, including "x.p1.gz".
        String ext = priority == ALL_PRIORITIES ? ".gz" : ".p" + priority + ".gz";
        for (File file : FileUtils.listFiles(context.getFilesDir() + "/analytics-logs")) {
            if (file.getName().endsWith(ext)) {
                try {
                    // Only status 200 deletes the file; any other status or an exception leaves it
                    // for the next flush.
                    if (post(file) == HttpURLConnection.HTTP_OK) {
                        file.delete();
                        Logger.log(context, LOGTAG, "Uploaded " + file.getName());
                    }
                } catch (Exception e) {
                    Logger.log(context, LOGTAG, "Upload failed, keeping " + file.getName(), e);
                }
            }
        }
    }

    private int post(File file) throws Exception {
        // The address is read on each post, so a collectorUrl changed by AnalyticsConfig.fetch
        // applies to the next upload.
        HttpURLConnection conn = (HttpURLConnection) new URL(config.collectorUrl).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/gzip");
            // The body is the raw archive bytes, so the file name travels in this header.
            conn.setRequestProperty("X-File-Name", file.getName());
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    private final class SendHandler extends Handler {
        SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            upload(msg.what);
        }
    }
}
