/*
 * Connectivity broadcast receiver used below API 21: on each CONNECTIVITY_ACTION broadcast it
 * reads the network type from DeviceUtils and stores it in the shared DeviceInfo.
 */
package com.quatatec.plus.statistic.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The result is stored unchecked, even if empty.
        String sNetType = DeviceUtils.getNetworkType(true);
        Logger.debug("Receive\u7f51\u7edc\u7c7b\u578b\u662f" + sNetType);
        final DeviceInfo info = DeviceInfoManager.getInstance().getDeviceInfo();
        if (info != null) {
            info.networkType = sNetType;
        }
    }
}
