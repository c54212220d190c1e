/*
 * Returns whether the date stored under xn_key_foreground_date in the process KV store equals
 * DateUtils' current day string.
 */
package com.quatatec.plus.statistic.util;

import android.text.TextUtils;

import com.quatatec.plus.statistic.device.DeviceUtils;

public final class ForegroundUtils {

    public static boolean isForegroundToday() {
        String newDate = DateUtils.getToday();
        String foregroundDate = DeviceUtils.getProcessKv().decodeString("xn_key_foreground_date", "");
        return TextUtils.equals(newDate, foregroundDate);
    }
}
