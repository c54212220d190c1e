/*
 * Runs an Activity through Robolectric lifecycles and checks the events the SDK adds by itself:
 * install, start, upgrade, foreground and end events, the blacklist event, and the timer-driven
 * effective_active and batch upload. SystemClock.sleep moves Robolectric's clock, so the sleeps
 * set the background gaps and durations. The real-time test instead measures wall time against a
 * StandInServer. Entries in the process key-value store are seeded or read back to show what the
 * SDK uses and resets.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;

import com.example.stats.StandInServer;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.lifecycle.ForegroundTracker;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The events the SDK makes by itself: ForegroundTracker, registered by DeviceInfoManager.init when
 * MainActivity starts, and the timers of EventTimer. With no uuid the events are only stored.
 */
public class LifecycleTest extends SdkTestBase {

    /** A device that has been up for a minute, as a real one would be. */
    static void deviceUpForAMinute() {
        // 60 000 ms of simulated uptime pass before the first activity.
        SystemClock.sleep(60_000);
    }

    @Test
    public void installStartAndForegroundOnFirstStartThenOnlyOnColdStartsAndNewDays() throws Exception {
        // An hour of stored alive time is seeded before the first start.
        DeviceUtils.getProcessKv().encode("xn_sp_app_progress_duration", 3_600_000L);
        deviceUpForAMinute();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // First start: app_install and app_start go to group "1", and alive_duration and
        // forground_show go to group "2".
        assertEquals(List.of("app_install", "app_start"), codes("1"));
        assertEquals(List.of("alive_duration", "forground_show"), codes("2"));
        // The seeded 3 600 000 is reported unchanged under alive_duration_hour, and the stored
        // entry is reset to 0 right after.
        assertEquals(3_600_000L, event("2", "alive_duration").getLong("alive_duration_hour"));
        assertEquals(0L, DeviceUtils.getProcessKv().decodeLong("xn_sp_app_progress_duration", 0L));

        // 5 s in the foreground, 10 s in the background and 10 s in the foreground again. The 10 s
        // gap is under the 30 s that ends a session and the day has not changed, so no event is
        // added.
        SystemClock.sleep(5_000);
        screen.pause().stop();
        SystemClock.sleep(10_000);
        screen.restart().resume();
        SystemClock.sleep(10_000);
        screen.pause().stop();
        assertEquals(List.of("app_install", "app_start"), codes("1"));
        assertEquals(List.of("alive_duration", "forground_show"), codes("2"));

        // An earlier stored foreground date makes the next start count as a new day.
        DeviceUtils.getProcessKv().encode("xn_key_foreground_date", "2000-01-01");
        // 31 s in the background passes the 30 s limit, so app_end is stored before the restart,
        // which then adds app_start and forground_show again.
        SystemClock.sleep(31_000);
        screen.restart().resume();
        assertEquals(List.of("app_install", "app_start", "app_start"), codes("1"));
        assertEquals(List.of("alive_duration", "forground_show", "app_end", "forground_show"), codes("2"));
        // app_duration is 5 + 10 + 10 = 25 s, because the short background gap counts toward the
        // session.
        assertEquals(25_000, event("2", "app_end").getLong("app_duration"), 100);
    }

    @Test
    public void upgradeIsReportedWithTheOldVersionAndFetchesTheUuidAgain() throws Exception {
        StandInServer.start();
        // A new process after the upgrade: the stored version is an older one.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(ForegroundTracker.instance);
        // The old tracker was unregistered and the application cleared so that preInit registers
        // afresh, as in a new process. The stored version 7 and name 0.7 make this start count as
        // an upgrade.
        DeviceUtils.getProcessKv().encode("xn_sp_app_version", 7);
        DeviceUtils.getProcessKv().encode("xn_sp_app_version_name", "0.7");
        DeviceInfoManager.getInstance().application = null;
        XNPlusConfigApi.getInstance().preInit(RuntimeEnvironment.getApplication());
        DeviceInfoManager.getInstance().getDeviceInfo().enabled = true;

        Robolectric.buildActivity(Activity.class).setup();

        // app_upgrade is immediate and carries the old code and name as strings.
        JSONObject upgrade = event("1", "app_upgrade").getJSONObject("extra_event_map");
        assertEquals("7", upgrade.getString("app_old_version_code"));
        assertEquals("0.7", upgrade.getString("app_old_version_name"));
        // The upgrade adds UuidReporter's fetch_uuid to group "2", and a new uuid is fetched.
        assertEquals(List.of("fetch_uuid", "forground_show"), codes("2"));
        await("uuid fetched again", () -> !ProjectXNPlusAPI.getInstance().getUuid().isEmpty());
        // The stored version is then overwritten with the running versionCode.
        assertEquals(AppParams.Holder.instance.versionCode, "" + DeviceUtils.getProcessKv().decodeInt("xn_sp_app_version", -1));
    }

    @Test
    public void blacklistedActivityIsReportedAndNotCountedAsForeground() throws Exception {
        List<Class> blacklist = new ArrayList<>();
        blacklist.add(Activity.class);
        // The plain Activity class is blacklisted, so the activity started below is blacklisted.
        XNPlusConfigApi.getInstance().setBlacklistActivity(blacklist);

        Robolectric.buildActivity(Activity.class).setup();

        // No install or start events are stored, only the blacklist event carrying the activity's
        // class name.
        assertEquals(List.of(), codes("1"));
        assertEquals(List.of("app_black_activity_name"), codes("2"));
        assertEquals(Activity.class.getName(), event("2", "app_black_activity_name")
                .getJSONObject("extra_event_map").getString("app_current_activity_name"));
        // The tracker never counts the activity as started.
        assertEquals(0, ForegroundTracker.instance.startedCount);
        assertFalse(ForegroundTracker.instance.started);
    }

    @Test
    public void effectiveActiveAfterTenSecondsAndBothGroupsUploadedEveryFifteen() throws Exception {
        StandInServer server = StandInServer.start();
        XNPlusConfigApi.getInstance().init();
        // Uploads need a uuid, so the test waits for one first.
        await("uuid", () -> !ProjectXNPlusAPI.getInstance().getUuid().isEmpty());
        String uuid = ProjectXNPlusAPI.getInstance().getUuid();
        Robolectric.buildActivity(Activity.class).setup();
        long started = System.currentTimeMillis();
        // One batch event is queued for the upload timer to send.
        ProjectXNPlusAPI.getInstance().onCustom("level_up", map("level", 4));

        await("effective_active", () -> received(server, uuid).contains("effective_active"));
        long effective = System.currentTimeMillis() - started;
        await("level_up by the upload timer", () -> received(server, uuid).contains("level_up"));
        long uploaded = System.currentTimeMillis() - started;
        // Wall time is measured: effective_active arrives about 10 s after the start and the batch
        // upload about 15 s after, each within 1.5 s.
        assertEquals(10, effective / 1000.0, 1.5);
        assertEquals(15, uploaded / 1000.0, 1.5);
    }

    /**
     * Collects the codes of every upload whose common uuid matches, in arrival order.
     */
    static List<String> received(StandInServer server, String uuid) {
        List<String> codes = new ArrayList<>();
        for (StandInServer.Received received : server.received()) {
            if (uuid.equals(received.common.get("uuid").getAsString())) {
                codes.add(received.event.get("event_code").getAsString());
            }
        }
        return codes;
    }

    @Test
    public void appEndThirtySecondsAfterGoingToTheBackground() throws Exception {
        deviceUpForAMinute();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        SystemClock.sleep(5_000);
        // The app goes to the background after 5 s in the foreground.
        screen.pause().stop();
        long stopped = System.currentTimeMillis();

        await("app_end", () -> codes("2").contains("app_end"));
        // app_end arrives about 30 s after the stop and reports 5 s of use, and the stored start
        // time is cleared to 0.
        assertEquals(30, (System.currentTimeMillis() - stopped) / 1000.0, 1.5);
        assertEquals(5_000, event("2", "app_end").getLong("app_duration"), 100);
        assertEquals(0L, DeviceUtils.getProcessKv().decodeLong("xn_key_start_time", 0L));
    }
}
