/*
 * Checks the game's Android entry points as Robolectric starts them: first MainActivity, the
 * manifest's Application, created before each test, then CustomActivity built through its
 * lifecycle. The first test covers what onCreate stores and how it sets up the SDK. The second
 * covers what the activity collects and what it fetches from the local uuid service.
 */
package com.telrolin.gplay.doomsdayrider.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.stats.StandInServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quatatec.plus.statistic.SdkTestBase;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.info.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The game's Android side as Android starts it: the Application, then the Unity activity. */
public class GameStartTest extends SdkTestBase {

    @Test
    public void firstStartSendsAnEmptyImeiOnceAndPreInitsTheSdk() {
        MainActivity app = (MainActivity) RuntimeEnvironment.getApplication();
        SharedPreferences niuData = app.getSharedPreferences("NIU_DATA_PROVIDER", Context.MODE_PRIVATE);
        assertEquals("", niuData.getString("IMEI", null));
        assertFalse((boolean) MySharedPreferences.SharedPreferencesUtil.getInstance(app).getData(Contants.IS_FIRST_START, true));
        assertEquals(app, DeviceInfoManager.getInstance().application);
        assertEquals("https://stats.example", DeviceInfoManager.getInstance().urlBeans.get(0).getRealTimeUrl());

        // With the first-start flag already cleared, a second onCreate does not write IMEI again;
        // this is what makes the write happen once.
        niuData.edit().remove("IMEI").commit();
        app.onCreate();
        assertFalse(niuData.contains("IMEI"));
        assertFalse((boolean) MySharedPreferences.SharedPreferencesUtil.getInstance(app).getData(Contants.IS_FIRST_START, true));
    }

    @Test
    public void unityActivityCollectsDeviceInfoAndGetsTheUuid() throws Exception {
        StandInServer server = StandInServer.start();
        MainActivity app = (MainActivity) RuntimeEnvironment.getApplication();

        // setup runs create, start and resume, after which the device info below is expected to be
        // collected.
        Robolectric.buildActivity(CustomActivity.class).setup();

        assertTrue(DeviceInfoManager.getInstance().getDeviceInfo().enabled);
        // This is the id written by SdkTestBase.newDevice, as read back by the SDK.
        assertEquals(androidId, DeviceInfo.Holder.instance.androidId);
        assertTrue(DeviceInfo.Holder.instance.screenWidth > 0);
        await("uuid", () -> !app.GetUuid().isEmpty());
        assertEquals(server.uuidOf(DeviceInfo.Holder.instance.localDeviceId), app.GetUuid());
        assertEquals(32, app.GetXNDeviceId().length());
        String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        await("gaid", () -> gaid.equals(app.GetGaid()));
    }
}
