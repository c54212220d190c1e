/*
 * Formats the current day, or a millisecond timestamp, as text in the device's default time zone.
 */
package com.quatatec.plus.statistic.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    /**
     * 当天日期，如 2024-05-01
     */
    public static String getToday() {
        // Each call gets a new formatter because SimpleDateFormat keeps state while it formats.
        // Locale.ENGLISH keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /**
     * 格式化时间戳，如 2024-05-01 08:30:00
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
    }
}
