/*
 * Drives the SDK's network tracking through Robolectric shadows and checks the stored network type
 * and Wi-Fi address. It then checks the legacy and device identifiers, and whether they come back
 * after the stored ids are erased. Two DeviceInfo classes are involved: the one in the info
 * package keeps ipAddress and localDeviceId through its Holder, and the core one from
 * DeviceInfoManager keeps networkType.
 */
package com.quatatec.plus.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.stats.StandInServer;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.network.NetworkChangeReceiver;
import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The network type and Wi-Fi address the SDK keeps, and the identities it gives. */
public class IdentityNetworkTest extends SdkTestBase {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the shadow WifiManager report a connection with the given IP address, which the SDK
     * reads at init and in onAvailable.
     */
    void wifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Builds capabilities with a single transport, marked as validated only when asked.
     */
    static NetworkCapabilities capabilities(boolean validated, int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return capabilities;
    }

    @Test
    public void registeredNetworkCallbackKeepsTypeAndWifiAddress() throws Exception {
        wifiAddress("127.0.0.2");
        // init reads the current Wi-Fi address and registers the network callback fetched below.
        XNPlusConfigApi.getInstance().init();
        assertEquals("127.0.0.2", DeviceInfo.Holder.instance.ipAddress);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback registered with the ConnectivityManager, which is expected to
        // be the SDK's.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        com.quatatec.plus.statistic.core.DeviceInfo info = DeviceInfoManager.getInstance().getDeviceInfo();

        // The address changes before onAvailable to show that the callback reads it again.
        wifiAddress("127.0.0.3");
        callback.onAvailable(network);
        assertEquals("127.0.0.3", DeviceInfo.Holder.instance.ipAddress);
        callback.onCapabilitiesChanged(network, capabilities(true, NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals("wifi", info.networkType);
        // An unvalidated network is ignored, so the type stays wifi.
        callback.onCapabilitiesChanged(network, capabilities(false, NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals("wifi", info.networkType);
        // A validated transport other than Wi-Fi gives other.
        callback.onCapabilitiesChanged(network, capabilities(true, NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals("other", info.networkType);
        // The type is set to wifi by hand, so the next assert shows that onLost sets other.
        info.networkType = "wifi";
        callback.onLost(network);
        assertEquals("other", info.networkType);

        // Older broadcast path: when the active network is connected Wi-Fi, the receiver sets the
        // type to wifi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("wifi", info.networkType);
    }

    @Test
    public void oldUuidsAndDeviceIds() {
        ProjectXNPlusAPI api = ProjectXNPlusAPI.getInstance();
        // The old uuid is expected to equal the UUID entry in that preferences file, or null when
        // it is absent.
        String niuDataUuid = app.getSharedPreferences("NIU_DATA_PROVIDER", Context.MODE_PRIVATE).getString("UUID", null);
        assertEquals(niuDataUuid, api.getOldUuid());
        assertEquals(androidId, api.getOldUuidInner());
        String xnDeviceId = api.getXNDeviceId();
        // The XN device id has 32 characters and is the same on a second call.
        assertEquals(32, xnDeviceId.length());
        assertEquals(xnDeviceId, api.getXNDeviceId());
    }

    @Test
    public void withStoragePermissionUuidAndLocalDeviceIdAreFoundOnStorageAgain() throws Exception {
        // The server must be running so that init can fetch a uuid.
        StandInServer.start();
        // Both storage permissions are granted, since the recovery this test name describes uses
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XNPlusConfigApi.getInstance().init();
        await("uuid", () -> !ProjectXNPlusAPI.getInstance().getUuid().isEmpty());
        String uuid = ProjectXNPlusAPI.getInstance().getUuid();
        String localDeviceId = DeviceInfo.Holder.instance.localDeviceId;

        // The app's data is cleared: the key-value store and memory forget both ids.
        DeviceUtils.getProcessKv().remove("xn_key_sp_uuid");
        DeviceUtils.getProcessKv().remove("xn_key_sp_local_device_id");
        // A new DeviceInfo clears the ids held in memory.
        DeviceInfo.Holder.instance = new DeviceInfo();

        // Both ids are gone from the store and from memory, so these asserts need getUuid and
        // getLocalDeviceId to find them again and to write the local id back to the store.
        assertEquals(uuid, ProjectXNPlusAPI.getInstance().getUuid());
        assertEquals(localDeviceId, DeviceUtils.getLocalDeviceId());
        assertEquals(localDeviceId, DeviceUtils.getProcessKv().decodeString("xn_key_sp_local_device_id", ""));
        assertFalse(localDeviceId.isEmpty());
    }
}
