/*
 * Checks that settings given to XNPlusConfigApi reach the uploaded data, that each upload mode
 * leaves exactly one address, and that parameter callbacks are added once and lose to an event's
 * own keys. Each test starts a StandInServer and configures the SDK. It then calls init or build,
 * sends one ad_show and inspects what the server received, split into a common block and an event
 * block.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;

import com.example.stats.StandInServer;
import com.google.gson.JsonObject;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.observer.AddParametersCallBack;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** XNPlusConfigApi's settings, as they reach the stand-in collector. */
public class ConfigApiTest extends SdkTestBase {

    final XNPlusConfigApi config = XNPlusConfigApi.getInstance();
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Each test starts a new collector and reads the uploads it received through
        // server.received().
        server = StandInServer.start();
    }

    /** Sends one ad_show marked with this test's device and gives what the collector got. */
    StandInServer.Received uploadOneAdShow(HashMap<String, Object> extra) throws InterruptedException {
        // Events are only stored until a uuid exists, so the test sends its event only after
        // getUuid returns a non-empty value.
        await("uuid", () -> !ProjectXNPlusAPI.getInstance().getUuid().isEmpty());
        // The device's android id in the event lets mine() tell this test's upload apart from
        // others the server holds.
        extra.put("ad_id", androidId);
        ProjectXNPlusAPI.getInstance().onAdShow(extra);
        // The wait ends when exactly one matching upload has arrived, and that upload is returned.
        await("ad_show at the collector", () -> mine().size() == 1);
        return mine().get(0);
    }

    /**
     * Matches the android id as text anywhere in the event block; this works because
     * uploadOneAdShow put it under ad_id.
     */
    List<StandInServer.Received> mine() {
        return server.received().stream()
                .filter(r -> r.event.toString().contains(androidId))
                .collect(Collectors.toList());
    }

    @Test
    public void settingsReachTheUpload() throws Exception {
        // Each setter returns the config, so the calls chain. init comes after all of them and
        // before any event is sent.
        config.setAppId("app-7").setProductName("rider").setMarketName("store").setXnid("xn-1")
                .setUserId("player-1").setLatitude("48.1").setLongitude("11.5").setUa("agent/1");
        config.init();

        StandInServer.Received got = uploadOneAdShow(new HashMap<>());
        // app_id, product_name, market_name and xnid are expected in the common block, while
        // user_id, latitude, longitude and ua go with the event itself.
        assertEquals("app-7", got.common.get("app_id").getAsString());
        assertEquals("rider", got.common.get("product_name").getAsString());
        assertEquals("store", got.common.get("market_name").getAsString());
        assertEquals("xn-1", got.common.get("xnid").getAsString());
        assertEquals("player-1", got.event.get("user_id").getAsString());
        assertEquals("48.1", got.event.get("latitude").getAsString());
        assertEquals("11.5", got.event.get("longitude").getAsString());
        assertEquals("agent/1", got.event.get("ua").getAsString());
    }

    @Test
    public void uploadUrlModeKeepsOnlyTheLastAddress() throws Exception {
        // urlBeans holds exactly one address both before and after the switch, so setting a mode
        // replaces the list instead of adding to it.
        config.setUploadUrlMode(XNPlusUploadMode.MODE_DEBUG);
        assertEquals(1, DeviceInfoManager.getInstance().urlBeans.size());
        config.init();

        // In debug mode the upload reaches the debug host.
        assertEquals("test.stats.example", uploadOneAdShow(new HashMap<>()).host);
        // Switching to release after init still replaces the single address, and its real-time URL
        // becomes the release address.
        config.setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE);
        assertEquals(1, DeviceInfoManager.getInstance().urlBeans.size());
        assertEquals("https://stats.example", DeviceInfoManager.getInstance().urlBeans.get(0).getRealTimeUrl());
    }

    @Test
    public void parametersCallBackIsAddedOnceAndYieldsToTheEventsOwnKeys() throws Exception {
        AddParametersCallBack callBack = p -> {
            p.put("game_server", "eu-1");
            p.put("season", 4);
        };
        // The same callback is set twice and then null is set; the list ends with one entry, so a
        // duplicate and null both leave it unchanged.
        config.setAddParametersCallBack(callBack).setAddParametersCallBack(callBack).setAddParametersCallBack(null);
        assertEquals(1, AddParametersRegistry.getInstance().callBacks.size());
        config.init();

        HashMap<String, Object> extra = new HashMap<>();
        // The event sets game_server itself, to test which value wins against the callback's.
        extra.put("game_server", "us-2");
        JsonObject map = uploadOneAdShow(extra).event.getAsJsonObject("extra_event_map");
        // The event's us-2 is kept and the callback's eu-1 dropped, while season, which only the
        // callback sets, is added as 4.
        assertEquals("us-2", map.get("game_server").getAsString());
        assertEquals(4, map.get("season").getAsInt());
    }

    @Test
    public void buildInitsAndStartsInOneCall() throws Exception {
        // Dropping the DeviceInfoManager singleton makes build start from a manager with no
        // application, so the assert below shows that build set it.
        DeviceInfoManager.instance = null;
        config.setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE);
        config.build(RuntimeEnvironment.getApplication());

        assertEquals(RuntimeEnvironment.getApplication(), DeviceInfoManager.getInstance().application);
        // Release mode was set before build, so the upload reaches the release host.
        assertEquals("stats.example", uploadOneAdShow(new HashMap<>()).host);
    }
}
