/*
 * Base for Robolectric tests of the statistics SDK, whose state lives in static singletons that
 * would otherwise carry from one test into the next in the same JVM. Before each test it writes a
 * random Android ID into the system settings, so the SDK sees a new device. After each test it
 * stops the SDK's threads and executors, closes the event database, and nulls or renews those
 * statics. JUnit 4 runs these methods before a subclass's @Before and after its @After. The static
 * helpers read stored events and poll for work done on other threads.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertTrue;

import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.device.DelayScheduler;
import com.quatatec.plus.statistic.device.UuidLimitFlag;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.lifecycle.ForegroundTracker;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;
import com.quatatec.plus.statistic.scheduler.EventTimer;
import com.quatatec.plus.statistic.scheduler.TaskScheduler;
import com.quatatec.plus.statistic.timing.TimeTracker;
import com.quatatec.plus.statistic.util.ThreadTools;
import com.telrolin.gplay.doomsdayrider.plugin.MySharedPreferences;

import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Robolectric starts MainActivity from the manifest before each test; the SDK's process-wide
 * singletons are cleared after each one, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /** This test's device: the stand-in uuid service tells devices apart by it. */
    protected String androidId;

    @Before
    public void newDevice() {
        // Takes the first 16 characters of a random UUID's text, including its hyphens at
        // positions 8 and 13. The value differs per test, so each test can pick its own records
        // out of a server that keeps them across tests.
        androidId = UUID.randomUUID().toString().substring(0, 16);
        // DeviceInfoManager reads it through Settings.System, as Android before 3.2 kept it there.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @After
    public void clearProcess() throws InterruptedException {
        // The report thread is stopped and joined first, for at most 10 seconds, so it is not
        // running while the singletons below are cleared.
        if (EventReporter.instance != null && EventReporter.instance.reportThread != null) {
            EventReporter.instance.reportThread.quit();
            EventReporter.instance.reportThread.join(10_000);
        }
        EventReporter.instance = null;
        if (EventTimer.instance != null) {
            // Iterates a copy of the codes, so cancelTask can change the map while the loop runs.
            for (Integer code : EventTimer.instance.getTaskFutures().keySet().toArray(new Integer[0])) {
                EventTimer.instance.cancelTask(code);
            }
        }
        EventTimer.instance = null;
        EventTimer.lastTime = 0;
        EventTimer.progressTime = 0;
        if (TaskScheduler.instance != null && TaskScheduler.instance.executor != null) {
            TaskScheduler.instance.executor.shutdownNow();
        }
        TaskScheduler.instance = null;
        if (ThreadTools.executor != null) {
            ThreadTools.executor.shutdownNow();
            // Running tasks get up to 10 seconds to end before the database is closed below.
            ThreadTools.executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        ThreadTools.executor = null;
        if (DelayScheduler.instance != null) {
            DelayScheduler.instance.release();
        }
        if (XNDBEventDatabase.instance != null) {
            XNDBEventDatabase.instance.close();
        }
        XNDBEventDatabase.instance = null;
        DeviceInfoManager.instance = null;
        // Renewed rather than nulled, because code such as GameStartTest reads Holder.instance
        // fields directly.
        DeviceInfo.Holder.instance = new DeviceInfo();
        AppParams.Holder.instance = new AppParams();
        AddParametersRegistry.instance = null;
        ForegroundTracker.instance = null;
        UuidLimitFlag.limited = false;
        TimeTracker.startTimes = null;
        MySharedPreferences.SharedPreferencesUtil.instance = null;
    }

    /**
     * Returns the rows stored under one virtual url; these tests use "1" for events sent at once
     * and "2" for events that wait for thirty rows.
     */
    protected static List<XNDBEventBean> rows(String virtualUrl) {
        return XNDBEventDatabase.getInstance().getXNEventsDao().queryEvents(virtualUrl);
    }

    protected static List<String> codes(String virtualUrl) {
        List<String> codes = new ArrayList<>();
        for (XNDBEventBean row : rows(virtualUrl)) {
            codes.add(row.eventCode);
        }
        return codes;
    }

    /**
     * Fails the test, naming the code and the url, instead of returning null when no row matches.
     */
    protected static JSONObject event(String virtualUrl, String eventCode) throws JSONException {
        for (XNDBEventBean row : rows(virtualUrl)) {
            if (row.eventCode.equals(eventCode)) {
                return new JSONObject(row.getEvent());
            }
        }
        throw new AssertionError(eventCode + " not stored under " + virtualUrl);
    }

    /**
     * Arguments alternate keys and values, e.g. map("ad_id", id) gives {ad_id=id}; a repeated key
     * keeps its last value, and an odd count throws.
     */
    protected static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Waits up to 40 seconds (past the 30 s exit timer) for a condition that another thread makes true. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        // The condition is checked once more after the deadline, so one that came true at the last
        // poll still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
