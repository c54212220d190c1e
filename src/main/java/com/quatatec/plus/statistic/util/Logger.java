/*
 * Wrapper over android.util.Log that writes every level under one tag, and writes only while
 * enabled is true.
 */
package com.quatatec.plus.statistic.util;

import android.os.SystemClock;
import android.util.Log;

import com.quatatec.plus.statistic.params.AppParams;

/**
 * 日志工具类，统一管理 SDK 内部日志输出
 */
public final class Logger {
    private static final String TAG = ">>>XNPlus ";

    /**
     * Read from AppParams once, when Logger is first initialised; a later change to AppParams'
     * debug flag does not change this field by itself.
     */
    public static boolean enabled = AppParams.Holder.instance.debug;

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void warnWithTime(String message) {
        if (enabled) {
            // The current elapsedRealtime in milliseconds is appended directly after the message
            // text, with no separator.
            Log.w(TAG, message + SystemClock.elapsedRealtime());
        }
    }
}
