/*
 * Offers shared SimpleDateFormat instances set to the device's default time zone at class load.
 * formatTime builds a dash-separated timestamp from android.text.format.Time fields.
 */
package com.zenvivel.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 日期帮助类
 *
 */
public final class DateTimeUtils {
    public static SimpleDateFormat dayFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    public static SimpleDateFormat hourFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH");
    public static SimpleDateFormat secondFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("HH:mm");
    /**
     * "hh" is the 12-hour clock with no am/pm marker, unlike the 24-hour "HH" in minuteFormat.
     */
    public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("hh:mm");
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM.dd");


    public static TimeZone timeZone = TimeZone.getDefault();

    static {
        // The zone is read once, when the class loads, so these formats do not follow a later
        // change of the device zone.
        timeZone = TimeZone.getDefault();
        dayFormat.setTimeZone(timeZone);
        hourFormat.setTimeZone(timeZone);
        secondFormat.setTimeZone(timeZone);
        minuteFormat.setTimeZone(timeZone);
        shortTimeFormat.setTimeZone(timeZone);

        monthDayFormat.setTimeZone(timeZone);

    }

    public static String formatNow() {
        return formatTime(System.currentTimeMillis());
    }

    public static String formatTime(long time) {
        Time timeObj = new Time();
        timeObj.set(time);
        StringBuilder sb = new StringBuilder();
        // Time.month is 0-based, hence the +1. Fields are not zero-padded, so month index 2, day
        // 5, hour 9, minute 7 and second 3 end in "-3-5_9-7-3".
        sb.append(timeObj.year).append("-").append(timeObj.month + 1)
                .append("-").append(timeObj.monthDay).append("_")
                .append(timeObj.hour).append("-").append(timeObj.minute)
                .append("-").append(timeObj.second);
        return sb.toString();
    }

}
