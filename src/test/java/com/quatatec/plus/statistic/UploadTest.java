/*
 * Runs the SDK's uuid fetch and event upload against a local server that is started once per
 * process and keeps uuid requests, received events and failures across tests. Each test therefore
 * marks its device and events with its own androidId and filters the records by it. Most tests
 * init the SDK, poll until a uuid arrives and fire API calls. They then wait for the collector to
 * receive the events and for the stored rows to be deleted. Retries posted on the main looper are
 * read with nextMainLooperDelay and run with idleFor.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.stats.StandInServer;
import com.google.gson.JsonObject;
import com.quatatec.plus.statistic.bean.XNUrlBean;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.device.DelayScheduler;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.device.UuidFetchTask;
import com.quatatec.plus.statistic.device.UuidLimitFlag;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.plus.XNPlusTag;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The uuid fetch and the event upload, against the stand-in uuid service and collector. */
public class UploadTest extends SdkTestBase {

    StandInServer server;

    /**
     * Runs after SdkTestBase.newDevice; in later tests, start gives back the same server.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    List<JsonObject> myUuidRequests() {
        return server.uuidRequests().stream()
                .filter(r -> androidId.equals(r.get("android_id").getAsString()))
                .collect(Collectors.toList());
    }

    /**
     * An event counts when its code matches and the marker, here the test's androidId passed as a
     * parameter value, appears anywhere in its JSON.
     */
    List<StandInServer.Received> received(String eventCode, String marker) {
        return server.received().stream()
                .filter(r -> eventCode.equals(r.event.get("event_code").getAsString())
                        && r.event.toString().contains(marker))
                .collect(Collectors.toList());
    }

    String initAndAwaitUuid() throws InterruptedException {
        XNPlusConfigApi.getInstance().init();
        // Polls for up to 40 seconds; getUuid is expected to give an empty value until the service
        // has answered.
        await("uuid from the service", () -> !ProjectXNPlusAPI.getInstance().getUuid().isEmpty());
        return ProjectXNPlusAPI.getInstance().getUuid();
    }

    /** Lets the report thread finish what it was handed. */
    static void reportThreadIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A looper runs messages in the order they come due, so once this countDown runs, the
        // messages the report thread already had due before it have been handled.
        new Handler(EventReporter.getInstance().getReportThread().getLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void uuidIsFetchedFromTheServiceAndStored() throws Exception {
        String uuid = initAndAwaitUuid();

        JsonObject posted = myUuidRequests().get(0);
        assertEquals(Build.MODEL.trim(), posted.get("phone_model").getAsString());
        assertEquals("1", posted.get("os_system").getAsString());
        // The id the SDK stored must be the one the service gave, since uuidOf maps it back to the
        // returned uuid.
        String localDeviceId = DeviceUtils.getProcessKv().decodeString("xn_key_sp_local_device_id", "");
        assertEquals(server.uuidOf(localDeviceId), uuid);
        assertEquals(uuid, DeviceUtils.getProcessKv().decodeString("xn_key_sp_uuid", ""));
        assertEquals(localDeviceId, DeviceInfo.Holder.instance.localDeviceId);
    }

    @Test
    public void immediateEventIsUploadedWithCommonAndCallbackParameters() throws Exception {
        XNPlusConfigApi.getInstance().setAddParametersCallBack(p -> p.put("game_server", "eu-1"));
        String uuid = initAndAwaitUuid();

        ProjectXNPlusAPI.getInstance().onAdShow(map("ad_id", androidId));

        await("ad_show at the collector", () -> received("ad_show", androidId).size() == 1);
        StandInServer.Received got = received("ad_show", androidId).get(0);
        assertEquals("stats.example", got.host);
        assertEquals(uuid, got.common.get("uuid").getAsString());
        assertEquals("YOUR_APP_ID", got.common.get("app_id").getAsString());
        assertEquals("eu-1", got.event.getAsJsonObject("extra_event_map").get("game_server").getAsString());
        await("sent rows deleted", () -> rows("1").isEmpty());
    }

    @Test
    public void failedUploadKeepsRowsAndItsOneRetrySendsThem() throws Exception {
        initAndAwaitUuid();
        // Points uploads at an address the server does not serve, so the upload fails and the
        // server records a failure containing androidId.
        DeviceInfoManager.getInstance().urlBeans.clear();
        DeviceInfoManager.getInstance().urlBeans.add(new XNUrlBean(XNPlusTag.TAG_BIG_DATA.getTag(), "https://uuidservice.example/" + androidId));

        ProjectXNPlusAPI.getInstance().onLogin(map("user", androidId));

        await("the failed upload", () -> server.failures().stream().anyMatch(f -> f.contains(androidId)));
        // Waits until the report thread has handled the failed reply, so the row count reflects
        // that handling.
        reportThreadIdle();
        assertEquals(1, rows("1").size());
        XNPlusConfigApi.getInstance().setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE);
        // Advances the main looper's clock 3 seconds and runs the tasks due in that time, the
        // retry among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("login sent by the retry", () -> received("login", androidId).size() == 1);
        await("sent rows deleted", () -> rows("1").isEmpty());
    }

    @Test
    public void laterEventsWaitForThirtyRows() throws Exception {
        initAndAwaitUuid();
        // The 29 taps stay stored under "2" and none reach the collector; the thirtieth tap below
        // sends all 30 at once.
        for (int i = 0; i < 29; i++) {
            ProjectXNPlusAPI.getInstance().onClick("tap", map("button", androidId));
        }
        reportThreadIdle();
        assertEquals(0, received("tap", androidId).size());
        assertEquals(29, rows("2").size());

        ProjectXNPlusAPI.getInstance().onClick("tap", map("button", androidId));
        await("thirty taps at the collector", () -> received("tap", androidId).size() == 30);
        await("sent rows deleted", () -> rows("2").isEmpty());
    }

    @Test
    public void adBusinessIsSentAtOnceThoughItsTypeWaits() throws Exception {
        initAndAwaitUuid();
        ProjectXNPlusAPI.getInstance().onAdBusiness("reward", "reward_done", "reward video", map("ad_id", androidId));
        await("reward_done at the collector", () -> received("reward_done", androidId).size() == 1);
    }

    @Test
    public void limitReplySetsTheFlagAndSchedulesOneTimedRetry() throws Exception {
        initAndAwaitUuid();
        // Runs fetches directly until this device has sent LIMIT_REQUESTS + 1 = 6 requests; the
        // sixth within a minute gets the limit reply.
        while (myUuidRequests().size() <= StandInServer.LIMIT_REQUESTS) {
            new UuidFetchTask().run();
        }
        assertTrue(UuidLimitFlag.limited);
        // The limit reply leaves one task 30 seconds ahead on the main looper.
        assertEquals(Duration.ofSeconds(30), nextMainLooperDelay());

        new UuidFetchTask().run();
        int asked = myUuidRequests().size();
        // Running these 30 seconds fires the retry, whose request still falls within the minute
        // and is limited again, so a new 30-second timer is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("the timed retry", () -> myUuidRequests().size() == asked + 1);
        await("a new timer after a second limit reply", () -> Duration.ofSeconds(30).equals(nextMainLooperDelay()));
        assertTrue(UuidLimitFlag.limited);
    }

    @Test
    public void failedUuidRequestSchedulesTheNextBackoffDelay() {
        // There is no init here; both runs fail and each leaves a one-second task. Afterwards the
        // first stored delay reads 11, and the limit flag stays false because a failure is not a
        // limit reply.
        DelayScheduler.getInstance().fillDelays();
        new UuidFetchTask().run();
        assertEquals(Duration.ofSeconds(1), nextMainLooperDelay());
        new UuidFetchTask().run();
        assertEquals(Duration.ofSeconds(1), nextMainLooperDelay());
        assertEquals(Integer.valueOf(11), DelayScheduler.getInstance().delays.get(0));
        assertFalse(UuidLimitFlag.limited);
    }

    /**
     * Robolectric's clock moves only when idled or slept, so the time until the next main-looper
     * task reads back exactly as posted, e.g. 30 seconds after a limit reply.
     */
    static Duration nextMainLooperDelay() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis()));
    }
}
