/*
 * Measures elapsed milliseconds between a start call and a stop call for each string id, using
 * elapsedRealtime so wall-clock changes do not affect the result.
 */
package com.quatatec.plus.statistic.timing;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;

public final class TimeTracker {

    public static HashMap<String, Long> startTimes;

    public static void startTiming(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (startTimes == null) {
            startTimes = new HashMap<>();
        }
        startTimes.put(id, SystemClock.elapsedRealtime());
    }

    public static long stopTiming(String id) {
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        if (startTimes == null) {
            startTimes = new HashMap<>();
        }
        // Removing the entry makes each start good for one stop. For example, a start at 5,000 ms
        // and a stop at 7,500 ms returns 2,500, and a second stop for that id returns 0.
        Long start = startTimes.remove(id);
        if (start != null) {
            long elapsed = SystemClock.elapsedRealtime() - start;
            if (elapsed > 0) {
                return elapsed;
            }
        }
        return 0;
    }
}
