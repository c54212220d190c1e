/*
 * Network callback registered by DeviceInfoManager on API 21 and above that keeps shared device
 * data current: an available network refreshes the Wi-Fi IP in Holder.instance, a validated
 * capability change sets networkType, and a lost network sets it to "other".
 */
package com.quatatec.plus.statistic.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.info.DeviceInfo.Holder;
import com.quatatec.plus.statistic.util.Logger;

/**
 * <p>
 * 网络使用情况监听
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        Logger.debug("onAvailable: \u7f51\u7edc\u5df2\u8fde\u63a5");
        String ipAddress = DeviceUtils.getWifiIpAddress(DeviceInfoManager.getInstance().application);
        // An empty result keeps the previous IP instead of clearing it.
        if(!TextUtils.isEmpty(ipAddress)){
            Holder.instance.ipAddress =ipAddress;
        }
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Changes on a network that is not yet validated are ignored, leaving the previous type;
        // Wi-Fi transport gives "wifi" directly, any other transport asks DeviceUtils.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            String type;
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi";
            } else {
                type = DeviceUtils.getNetworkType(false);
            }
            Logger.debug("\u7f51\u7edc\u7c7b\u578b\u662f" + type);
            final DeviceInfo info = DeviceInfoManager.getInstance().getDeviceInfo();
            if (info != null) {
                info.networkType = type;
            }
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        Logger.debug("\u7f51\u7edc\u7c7b\u578b\u5df2\u65ad\u5f00");
        final DeviceInfo info = DeviceInfoManager.getInstance().getDeviceInfo();
        // Any lost network resets the type to "other" until a later validated capability change
        // sets it again.
        if (info != null) {
            info.networkType = "other";
        }
    }
}
