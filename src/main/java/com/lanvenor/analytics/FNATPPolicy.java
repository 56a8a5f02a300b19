/*
 * Logback time-based rolling policy that turns rolled analytics logs into gzip archives and
 * schedules their upload through AnalyticsTracker. A p0, p1 or p2 tag in a file's name gives its
 * priority, which selects the rollover size, bulk upload size and archive name. isTriggeringEvent
 * pushes the configured size and history into the logback policy on every call. rollover first
 * reschedules leftover archives, then runs a size check and an elapsed-time check per priority,
 * and a p2 rollover also checks p0 and p1. Per-priority deadlines live in nextCheck and initCheck,
 * and every step reads its context from ContextHolder, which must already hold one.
 */
package com.lanvenor.analytics;

import android.content.Context;

import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.lanvenor.analytics.utils.ArchiveUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FNATPPolicy<E> extends TimeBasedRollingPolicy<E> {
    private static final String LOGTAG = "DotAnalytics.FNATP";
    private static final int TRIGGER_REASON_SIZE = 0;
    private static final int TRIGGER_REASON_ELAPSE = 1;
    private static final int TRIGGER_REASON_REPAIR = 2;
    /**
     * Indexed by priority 0 to 2: the time at which the elapse condition next holds, and whether
     * that time has been computed since this policy was created.
     */
    protected long[]    nextCheck  = {0, 0, 0};
    protected boolean[] initCheck  = {false, false, false};

    @Override
    public void rollover() {
        Context context     = ContextHolder.getInstance().getContext();
        AnalyticsConfig cfg = AnalyticsConfig.getInstance(context);
        Logger.log(context, LOGTAG, "Rolling ...");
        super.rollover();
        int reqCode = getPriority(cfg);

        prePost(context, cfg, reqCode);
        // A p2 rollover also checks p0 and p1, so higher-priority logs are archived even when
        // their own files do not roll; p0 and p1 rollovers check only themselves.
        if (2 == reqCode) {
            checking(context, cfg, 0);
            checking(context, cfg, 1);
        }
        checking(context, cfg, reqCode);
    }

    @Override
    public boolean isTriggeringEvent(File activeFile, final E event) {
        @SuppressWarnings("unchecked")
        SizeAndTimeBasedFNATP<E> triggeringPolicy = (SizeAndTimeBasedFNATP<E>)getTimeBasedFileNamingAndTriggeringPolicy();
        Context context     = ContextHolder.getInstance().getContext();
        Logger.log(context, LOGTAG, "filename: " + activeFile.getName() + " length: " + activeFile.length());
        Logger.log(context, LOGTAG, "default file maxsize: " + triggeringPolicy.getMaxFileSize());
        Logger.log(context, LOGTAG, "default file maxhistory: " + getMaxHistory());
        AnalyticsConfig cfg = AnalyticsConfig.getInstance(context);

        long maxFileSize    = getRolloverLimit(activeFile, cfg);
        // The limit is re-read from config on every event, so config changes apply to the next
        // check. bytes2String truncates it to whole KB or MB.
        triggeringPolicy.setMaxFileSize(bytes2String(maxFileSize));
        Logger.log(context, LOGTAG, "real file maxsize: " + bytes2String(maxFileSize));
        // maxHistoryMillis becomes whole hours: 172800000 ms gives 48.
        setMaxHistory((int)(cfg.maxHistoryMillis / 3600 / 1000));
        Logger.log(context, LOGTAG, "real file maxhistory: " + getMaxHistory());
        
        boolean rolloverNow = false;
        // For p0/p1 files holding more than 25 bytes the underlying check is asked until it has
        // really looked at the size, which it does on one call in 16 at the most.
        if (getPriority(cfg) != 2 && activeFile.length() > 25) {
            for (int i = 0; i < 16 && !rolloverNow; i++) {
                rolloverNow = super.isTriggeringEvent(activeFile, event);
            }
        } else {
            rolloverNow = super.isTriggeringEvent(activeFile, event);
        }
        return rolloverNow;
    }

    private int getPriority(AnalyticsConfig cfg) {
        // Tags are tested in the order p0, p1, p2 and the first match wins; a name with none of
        // them is treated as priority 2.
        String fileName = new File(getActiveFileName()).getName();
        int priority = 2;

        if (fileName.indexOf("p0") >= 0) {
            priority = 0;
        } else if (fileName.indexOf("p1") >= 0) {
            priority = 1;
        } else if (fileName.indexOf("p2") >= 0) {
            priority = 2;
        }
        return priority;
    }

    private long getBulkUploadLimit(AnalyticsConfig cfg) {
        long maxsize = 0;
        String fileName = new File(getActiveFileName()).getName();

        if (fileName.indexOf("p0") >= 0) {
            // Bulk sizes are divided by compressRatio to get the raw log bytes that compress to
            // about that size: a p1BulkSize of 100000 with a ratio of 0.25 gives 400000. A name
            // with no tag yields 0.
            maxsize = Math.round(cfg.p0BulkSize / cfg.compressRatio);
        } else if (fileName.indexOf("p1") >= 0) {
            maxsize = Math.round(cfg.p1BulkSize / cfg.compressRatio);
        } else if (fileName.indexOf("p2") >= 0) {
            maxsize = Math.round(cfg.p2BulkSize / cfg.compressRatio);
        }
        return maxsize;
    }

    private long getRolloverLimit(File activeFile, AnalyticsConfig cfg) {
        long maxsize = 0;
        String fileName = activeFile.getName();

        // This uses the name of the file passed in rather than the active file name, and returns
        // the configured size unchanged; a name with no tag gives 0.
        if (fileName.indexOf("p0") >= 0) {
            maxsize = cfg.p0RolloverSize;
        } else if (fileName.indexOf("p1") >= 0) {
            maxsize = cfg.p1RolloverSize;
        } else if (fileName.indexOf("p2") >= 0) {
            maxsize = cfg.p2RolloverSize;
        }
        return maxsize;
    }

    /**
     * Bundles all rolled logs of one priority into a tar and gzips it; true tells the caller to
     * schedule a flush, and false means nothing was archived.
     */
    private boolean archiving(Context context, int reqCode) {
        boolean ret = false;
        List<File> logs = getFiles(
            FileUtils.listFiles(
                context.getFilesDir()
                + "/analytics-logs"
            ), reqCode);
        if (logs.size() == 0) return ret;
        // Archive names carry the hour, so at most one archive per priority is made in each hour;
        // a second attempt in the same hour finds the gz and returns false.
        String date = new SimpleDateFormat("yyyy_MM_dd_HH", Locale.ENGLISH).format(ts2Date(System.currentTimeMillis()));
        File archive_tar = new File(context.getFilesDir() + "/analytics-logs"
            + "/" + context.getPackageName() + "_" + date + ".p" + reqCode + ".tar");
        File archive_gz = new File(context.getFilesDir() + "/analytics-logs"
            + "/" + context.getPackageName() + "_" + date + ".p" + reqCode + ".gz");
        if (archive_gz.exists()) {
            // gzip file maybe already existed, skipping...
            Logger.log(context, LOGTAG, "The same name gzip file(" + archive_gz.getAbsolutePath() 
                    + ") is existed, archiving next time.");
        } else {
            Iterator<File> logIterator= logs.iterator();
            while (logIterator.hasNext()) {
                File log= logIterator.next();
                Logger.log(context, LOGTAG, "Archiving the file for requestCode " + reqCode + " : " + log.getName());
            }
            ArchiveUtils.archive(logs, archive_tar);
            FileInputStream file_input_stream=null;
            FileOutputStream file_output_stream=null;

            // The gzip takes its .gz name only once complete, so a flush never uploads part of it.
            File archive_part = new File(archive_gz.getPath() + ".part");
            try {
                file_input_stream = new FileInputStream(archive_tar);
                file_output_stream = new FileOutputStream(archive_part);
                StreamUtils.compressStream(file_input_stream,file_output_stream);
                file_input_stream.close();
                file_output_stream.flush();
                file_output_stream.close();
                archive_part.renameTo(archive_gz);
                archive_tar.delete();
            } catch (Exception e) {
                Logger.logException(context, LOGTAG
                    , "Compress gzip error for variable data p" + reqCode, e);
            }
            // true is returned once the archive step has been reached, also when the gzip step
            // threw, so a flush is still scheduled.
            ret = true;
        }
        return ret;
    }

    private void checking(Context context, AnalyticsConfig cfg, int reqCode) {
        // Size condition
        if (capacityCheck(context, reqCode, getBulkUploadLimit(cfg))) {
            archiveAndFlush(context, reqCode, TRIGGER_REASON_SIZE);
            elapseReset(context, cfg, reqCode);

        // Elapse condition
        } else if (elapseCheck(context, cfg, reqCode)) {
            archiveAndFlush(context, reqCode, TRIGGER_REASON_ELAPSE);
            elapseReset(context, cfg, reqCode);
        }
    }

    /**
     * Finds gzip archives from earlier rollovers that are larger than 20 bytes and schedules a
     * repair flush for each file found. p2 archives are only resent on a p2 rollover. rollover
     * does not use the returned count.
     */
    private int prePost(Context context, AnalyticsConfig cfg, int reqCode) {
        int numArchivedFiles = 0;
        List<File> files= FileUtils.listFiles(
                context.getFilesDir() 
                + "/analytics-logs"
        );
        for (File file: files) {
            // High priority
            if (file.getName().indexOf("p0.gz") >= 0 && file.length() > 20) {
                Logger.log(context, LOGTAG
                    , "The last high priority variable data maybe existed, transmit it first: "+ file.getName());
                delayFlush(context, 0, TRIGGER_REASON_REPAIR);
                numArchivedFiles++;

            // Middle priority
            } else if(file.getName().indexOf("p1.gz") >= 0 && file.length() > 20) {
                Logger.log(context, LOGTAG
                    , "The last middle priority variable data maybe existed, transmit it first: " + file.getName());
                delayFlush(context, 1, TRIGGER_REASON_REPAIR);
                numArchivedFiles++;

            // Low priority, only while the active log is p2
            } else if(file.getName().indexOf("p2.gz") >= 0 && file.length() > 20 && reqCode == 2) {
                Logger.log(context, LOGTAG
                    , "The last variable data maybe existed, transmit it first: " + file.getName());
                delayFlush(context, 2, TRIGGER_REASON_REPAIR);
                numArchivedFiles++;
            }
        }
        return numArchivedFiles;
    }

    private boolean capacityCheck (Context context, int reqCode, long sizeLimit) {
        List<File> logs = getFiles(
            FileUtils.listFiles(
                context.getFilesDir()
                + "/analytics-logs"
            ), reqCode);
        if (logs.size() == 0) return false;
        // The total size of all matching logs is compared with the limit, so a limit of 0 makes
        // any non-empty set qualify.
        Long logsSize = 0L;
        for (File f: logs) {
            logsSize += f.length();
        }

        return (logsSize >= sizeLimit);
    }

    private void elapseReset (Context context, AnalyticsConfig cfg, int reqCode) {
        File oldest = null;
        List<File> logs = getFiles(
            FileUtils.listFiles(
                context.getFilesDir()
                + "/analytics-logs"
            ), reqCode);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // No log files yet, estimate the next check from the current time
        if (logs.size() == 0) {
            nextCheck[reqCode] = System.currentTimeMillis() + cfg.elapseInterval;
            Logger.log(context, LOGTAG
                , "No have oldest file, estimate next trigger time by current time for requestCode " 
                + reqCode + " is: " + sdf.format(ts2Date(nextCheck[reqCode])));
        } else {
            // The oldest log is chosen by lastModified, not by list order. Example: an oldest log
            // modified at 10:00 with a one-hour elapseInterval gives a deadline of 11:00.
            oldest= logs.get(0);
            for (File file: logs) {
                if (file.lastModified() < oldest.lastModified()) {
                    oldest= file;
                }
            }
            Logger.log(context, LOGTAG, "The oldest file is: " + oldest.getName());
            nextCheck[reqCode] = oldest.lastModified() + cfg.elapseInterval;
            Logger.log(context, LOGTAG
                , "Estimate next trigger time for requestCode " + reqCode + " is: " + sdf.format(ts2Date(nextCheck[reqCode])));
        }
    }

    private boolean elapseCheck (Context context, AnalyticsConfig cfg, int reqCode) {
        // Reset nextCheck time on the first check
        if (!initCheck[reqCode]) {
            elapseReset(context, cfg, reqCode);
            initCheck[reqCode] = true;
        }
        
        boolean elapseSatisfied = true;
        // nextCheck starts at 0, so without the lazy reset above the first check would always
        // pass. The condition holds once the current time reaches the deadline.
        if (System.currentTimeMillis() < nextCheck[reqCode]) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Logger.log(context, LOGTAG
                , "RequsetCode " + reqCode + " will be triggerred at " + sdf.format(ts2Date(nextCheck[reqCode])));
            elapseSatisfied = false;
        }
        return elapseSatisfied;
    }

    private void delayFlush(Context context, int reqCode, int triggerReason) {
        Long smoothElapse = 0L;
        AnalyticsConfig config = AnalyticsConfig.getInstance(context);
        if (config == null) {
            Logger.log(context, LOGTAG, "delayFlush: policyParser is null");
            return;
        }

        // Size triggers take neither branch and flush with no delay. Elapse and repair add a
        // random delay in [min, max): with repairDelayMin 60000 and repairDelayMax 300000 the
        // range is 240000, giving 60000 to 299999 ms.
        if (triggerReason == TRIGGER_REASON_ELAPSE) {
            Long range = config.elapseDelayMax - config.elapseDelayMin;
            smoothElapse = config.elapseDelayMin + genRandom(range);
            
        } else if (triggerReason == TRIGGER_REASON_REPAIR) {
            Long range = config.repairDelayMax - config.repairDelayMin;
            smoothElapse = config.repairDelayMin + genRandom(range);
        }
        Logger.log(context, LOGTAG
            , "Trigger time is reached for requestCode " + reqCode + ", smooth it to: " 
            + formatDate(System.currentTimeMillis() + smoothElapse));
        AnalyticsTracker tracker = AnalyticsTracker.getTracker(context);
        // The tracker receives an absolute time, now plus the delay, not a duration.
        tracker.flushWithPriority(reqCode, System.currentTimeMillis() + smoothElapse);
    }

    private void archiveAndFlush(Context context, int reqCode, int triggerReason) {
        if (archiving(context, reqCode)) {
            delayFlush(context, reqCode, triggerReason);
        }
    }

    public Date ts2Date(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        return calendar.getTime();
    }
    public String formatDate(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(ts2Date(ts));
    }
    public List<File> getFiles(List<File> files, int priority) {
        List<File> ret = new ArrayList<File>();
        // Only rolled logs match: names ending in .p<priority>.log that contain an underscore, so
        // tar, gz and .part files are never picked up.
        String ext = ".p" + priority + ".log";
        for (File f: files) {
            if (f.getName().endsWith(ext) && f.getName().contains("_")) {
                ret.add(f);
            }
        }
        return ret;
    }
    private String bytes2String(long bytes) {
        String ret;
        // Units are truncated: 5242880 gives 5MB, 1600000 gives 1MB (1562 KB), 2048 gives 2KB, and
        // 1024 or less is plain bytes with no unit.
        if (bytes/1024 > 1024) {
            ret = String.valueOf(bytes/1024/1024) + "MB";
        } else if (bytes > 1024) {
            ret = String.valueOf(bytes/1024) + "KB";
        } else {
            ret = String.valueOf(bytes);
        }
        return ret;
    }
    public Long genRandom(Long interval) {
        // nextInt returns 0 to interval minus 1, and a zero interval returns 0 without calling
        // nextInt, which rejects a bound of 0.
        return interval == 0? 0L: new Random(System.currentTimeMillis()).nextInt(interval.intValue());
    }
}
