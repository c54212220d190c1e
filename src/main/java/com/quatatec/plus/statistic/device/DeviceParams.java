/*
 * Assembles the XNUuidParams payload that describes this device and app, combining cached
 * DeviceInfo fields, Build constants and AppParams. IMEI, local device id, device name and SIM
 * operator are filled into the shared DeviceInfo on first use through DeviceUtils and are reused
 * on later calls. Other DeviceInfo fields are copied as they stand. The lazy lookups need
 * DeviceInfoManager's application; without it they come back empty.
 */
package com.quatatec.plus.statistic.device;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNUuidParams;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.core.DeviceInfoManager;

public final class DeviceParams {

    public static XNUuidParams buildDeviceParams() {
        XNUuidParams params = new XNUuidParams();
        DeviceInfo deviceInfo = DeviceInfo.Holder.instance;
        // An empty result, such as the null that getImei returns on Android 10 and above, leaves
        // the cached field empty, so the lookup is repeated on every call.
        if (TextUtils.isEmpty(deviceInfo.imei)) {
            deviceInfo.imei = DeviceUtils.getImei(DeviceInfoManager.getInstance().application);
        }
        params.imei_original = deviceInfo.imei;
        if (TextUtils.isEmpty(deviceInfo.localDeviceId)) {
            deviceInfo.localDeviceId = DeviceUtils.getLocalDeviceId();
        }
        params.local_device_id = deviceInfo.localDeviceId;
        params.mac = deviceInfo.macAddress;
        params.android_id = deviceInfo.androidId;
        params.serial_number = Build.SERIAL;

        String osVersion = Build.VERSION.RELEASE;
        // A null Build value becomes "UnKnown". The model string is also trimmed of surrounding
        // whitespace.
        params.os_version = osVersion == null ? "UnKnown" : osVersion;

        String phoneModel = Build.MODEL;
        params.phone_model = phoneModel != null ? phoneModel.trim() : "UnKnown";

        params.manufacturer = Build.MANUFACTURER;
        params.memory = deviceInfo.totalMemory;
        // Concatenating with an empty string turns the screen dimensions into text, since the
        // payload fields are strings.
        params.screen_height = "" + deviceInfo.screenHeight;
        params.screen_width = "" + deviceInfo.screenWidth;
        params.ip = deviceInfo.ipAddress;
        params.idfa = "";
        params.key_chain = "";
        params.idfv = "";
        params.gaid = deviceInfo.gaid;
        // Two identifiers are sent side by side: uuid comes from the file-backed value and
        // old_uuid from getUuid.
        params.uuid = deviceInfo.getUuidFromFile();
        params.old_uuid = deviceInfo.getUuid();
        params.xnid = deviceInfo.xnid;
        params.device_status = deviceInfo.deviceStatus;
        AppParams appParams = AppParams.Holder.instance;
        params.product_name = appParams.productName;
        params.app_id = appParams.appId;
        params.os_system = "1";
        if (TextUtils.isEmpty(deviceInfo.deviceName)) {
            Application application = DeviceInfoManager.getInstance().application;
            if (application != null) {
                // When no device name is cached, it is read from the secure setting
                // "bluetooth_name", and only if an application is available.
                deviceInfo.deviceName = Settings.Secure.getString(application.getContentResolver(), "bluetooth_name");
            }
        }
        params.device_name = deviceInfo.deviceName;
        params.sdk_version = "1.0.0.008";
        if (TextUtils.isEmpty(deviceInfo.simOperatorId)) {
            deviceInfo.simOperatorId = DeviceUtils.getSimOperator(DeviceInfoManager.getInstance().application);
        }
        params.sim_operator_id = deviceInfo.simOperatorId;
        return params;
    }

}
