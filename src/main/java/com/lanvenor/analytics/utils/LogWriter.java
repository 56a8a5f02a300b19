/*
 * Sends each message at info level to an SLF4J logger named "LOG_PRIOR_" plus the constructor's
 * priority (priority 3 gives "LOG_PRIOR_3"). After the message it adds an empty info line unless
 * the priority is Log.VERBOSE.
 */
package com.lanvenor.analytics.utils;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogWriter {

    private Logger logger;

    private final String tagPrefix = "LOG_PRIOR_";

    private int priority = Log.VERBOSE;


    public LogWriter(int priority) {
        this.priority = priority;
        this.logger = LoggerFactory.getLogger(tagPrefix + priority);
    }

    public final void log(String message) {
        logger.info(message);
        if (priority != Log.VERBOSE) {
            logger.info("");
        }
    }
}
