/*
 * Holds device and app attributes as public fields on one shared object reached through
 * Holder.instance, and derives three identifiers on demand. Each getter returns its cached field
 * when it is non-empty and otherwise computes it: the UUID from shared preferences, the device id
 * from the Android id plus the serial on older systems, and a file-based UUID from a key-value
 * store or marker files. A computed value that is empty is stored but treated as missing, so the
 * next call computes it again.
 */
package com.quatatec.plus.statistic.info;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.util.Logger;

/**
 * Device Info
 *
 */
public final class DeviceInfo {

    public int errorCount = 0;
    public int retryCount = 0;

    public String androidId = null;//Android id OTA刷机或者恢复出厂设置等操作后，这有可能会发生变化
    public String serial = null;//序列号
    public String oaid = null;//厂商OAID
    public String imei = null;
    public String macAddress = null;
    public String uuidFromFile = null;//本地文件读取uuid
    public String uuidFromPrefs = null;//本地文件读取uuid
    public String deviceId = null;//当前设备Id
    public String model = null;//型号 Android.OS.Build.MODEL
    public String brand = null;//品牌 Android.OS.Build.BRAND  如: HUAWEI
    public String osVersion = null;//Android系统版本号
    public String appVersion = null;//APP 版本名
    public String channel = null;//APP 渠道号
    public String ipAddress = null;//ip 地址
    public String networkType = null;//APP 当前网络类型
    public String sdkVersionName;//SDK版本号
    public int screenWidth;//屏幕宽
    public int screenHeight;//屏幕高
    public String localDeviceId = null;//本地设备id
    public String imeiOriginal = null;//原始IMEI
    public String simOperatorId = null;//运营商id
    public String simOperatorName = null;//运营商名称
    public String totalMemory = null;//总内存
    public String gaid = null;//谷歌广告id
    public String xnid = null;
    public String xnDeviceId = null;//XN设备id
    public String deviceStatus = null;//设备状态
    public String deviceName = null;//设备名称

    /**
     * 静态内部类单例
     */
    public static class Holder {
        /**
         * Created when Holder is first touched, because the JVM initializes a nested class lazily
         * and under its own lock.
         */
        public static DeviceInfo instance = new DeviceInfo();
    }


    /**
     * 获取uuid
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuidFromPrefs)) {
            String oldUUID = null;
            Application application = DeviceInfoManager.getInstance().application;
            if (application != null) {
                // Reads key UUID from the private preferences file NIU_DATA_PROVIDER with an empty
                // default. The result is empty when the key is absent and null when no application
                // is set, so both cases are retried on the next call.
                SharedPreferences share = application.getSharedPreferences("NIU_DATA_PROVIDER", Context.MODE_PRIVATE);
                oldUUID = share.getString("UUID", "");
                Logger.warn("--> 本地读取 oldUuid = " + oldUUID);
            }
           uuidFromPrefs = oldUUID;
        }
        return uuidFromPrefs;
    }

    /**
     * 获取设备唯一标识
     *
     */
    public String getDeviceId() {

        if (TextUtils.isEmpty(deviceId)) {
            String did = "";
            try {
                // Starts from the androidId of the Holder singleton, not of this object, and asks
                // the system only when that is empty.
                String ANDROID_ID = Holder.instance.androidId;
                if (TextUtils.isEmpty(ANDROID_ID)) {
                    Application application = DeviceInfoManager.getInstance().application;
                    if (application != null) {
                        try {
                            ANDROID_ID = Settings.System.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ANDROID_ID = null;
                        }
                    }
                }
                did = ANDROID_ID;
                // The serial is appended as "_SERIAL" only below Android P, only to a non-empty
                // Android id, and only when it is non-empty and not Build.UNKNOWN. On P and above
                // the id is the Android id alone.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        String SERIAL = Build.SERIAL;
                        if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(SERIAL) && !Build.UNKNOWN.equalsIgnoreCase(SERIAL)) {
                            did = did + "_" + SERIAL;
                        }
                    }
                } else {
                    String serial = "";
                    if (!TextUtils.isEmpty(serial)) {
                        did = did + "_" + serial;
                    }
                }
            } catch (Exception e) {

            }
            // An exception thrown after the Android id is taken leaves did as that id; an earlier
            // one leaves it empty.
            deviceId = did;

        }
        return deviceId;
    }


    /**
     * 从文件获取到uuid
     *
     */
    public String getUuidFromFile() {
        if (TextUtils.isEmpty(uuidFromFile)) {
            // The process key-value store is tried first under xn_key_sp_uuid. Only when that is
            // empty is DeviceUtils.findFirstFileName tried, first with /.xnuuid and then with
            // /Android/.xnuuid.
            String uuid = DeviceUtils.getProcessKv().decodeString("xn_key_sp_uuid", "");
            //再去本地文件读取
            if (TextUtils.isEmpty(uuid)) {
                uuid = DeviceUtils.findFirstFileName("/.xnuuid");
                if (TextUtils.isEmpty(uuid)) {
                    uuid = DeviceUtils.findFirstFileName("/Android/.xnuuid");
                }
            }
            if (!TextUtils.isEmpty(uuid)) {
                // Any non-empty result is passed to saveUuid, including one that came from the
                // store itself; an empty result is not saved.
                DeviceUtils.saveUuid(uuid);
            }
            uuidFromFile = uuid;
        }
        return uuidFromFile;
    }

}
