/*
 * Static helpers for the statistics code: permission checks, device identifiers, network type and
 * lifecycle event reports. Identifiers are kept in the multi-process MMKV store from getProcessKv.
 * When storage permission is granted, each identifier is also mirrored as the name of an empty
 * directory under two hidden folders on external storage, so getLocalDeviceId can recover it from
 * either place. The report methods read durations or timestamps from the same store, build an
 * XNEventBean, let getReportType choose real-time ("1") or logged ("2") delivery, and hand the
 * bean to EventReporter.
 */
package com.quatatec.plus.statistic.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.bean.XNUrlBean;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.util.HashUtils;
import com.quatatec.plus.statistic.util.Logger;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class DeviceUtils {

    /**
     * true only when the application is set and READ_PHONE_STATE is granted. IMEI, SIM operator
     * and cellular network queries depend on it.
     */
    public static boolean hasPhonePermission() {
        Application application = DeviceInfoManager.getInstance().application;
        boolean result = application != null && checkPermissions(application, new String[]{Manifest.permission.READ_PHONE_STATE});
        Logger.debug("checkReadPhonePermission:" + result);
        return result;
    }

    /**
     * Both the write and the read permission are required. If either is missing the result is
     * false, and every directory read and write below is skipped.
     */
    public static boolean hasStoragePermission() {
        Application application = DeviceInfoManager.getInstance().application;
        boolean result = application != null && checkPermissions(application, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        Logger.debug("isStoragePermission:" + result);
        return result;
    }

    /**
     * 查找顺序：
     * 1，sp
     * 2，sd卡
     * 3，新生成
     */
    public static String getLocalDeviceId() {
        String uuid = getProcessKv().decodeString("xn_key_sp_local_device_id", "");
        if (TextUtils.isEmpty(uuid)) {
            if (hasStoragePermission()) {
                uuid = findStoredUuid("/.xn");
                if (TextUtils.isEmpty(uuid)) {
                    uuid = findStoredUuid("/Android/.xn");
                }
            }
        }
        // A found id is always written to the store, because writeToSp is false. It is then
        // mirrored to both directories if permitted, so an id recovered from storage repopulates
        // the store.
        if (!TextUtils.isEmpty(uuid)) {
            saveLocalDeviceId(uuid, false);
        } else {
            // A new id is returned only if at least one directory was created, in which case
            // saveLocalDeviceId also stores it. Otherwise the result stays empty: "" from the
            // store or null from findStoredUuid.
            if (hasStoragePermission()) {
                String localDeviceId = generateXNDeviceId();
                if (saveLocalDeviceId(localDeviceId, true)) {
                    uuid = localDeviceId;
                }
            }
        }

        return uuid;
    }

    /**
     * 新生成一个32位id：随机UUID加当前毫秒数的哈希
     */
    public static String generateXNDeviceId() {
        // Mixing a random UUID with the clock keeps two ids generated in the same millisecond
        // distinct.
        return HashUtils.hash(UUID.randomUUID().toString() + System.currentTimeMillis());
    }

    /**
     * Only the first non-null entry is used; later URL beans are never consulted. Returns "" when
     * the list is missing or holds only nulls.
     */
    public static String getRealTimeUrl() {
        List<XNUrlBean> urlBeans = DeviceInfoManager.getInstance().urlBeans;
        if (urlBeans != null) {
            for (XNUrlBean urlBean : urlBeans) {
                if (urlBean != null) {
                    return urlBean.getRealTimeUrl();
                }
            }
        }
        return "";
    }

    /**
     * <pre>
     *     @Description : app存活时间上报
     * </pre>
     */
    public static void reportAppProgressDuration() {
        HashMap<String, Object> extraMap = new HashMap<>();

        long aliveDuration = getProcessKv().decodeLong("xn_sp_app_progress_duration", 0L);

        // Only a positive stored duration is reported. The key is then removed, so the same value
        // is sent once.
        if (aliveDuration > 0L) {
            XNEventBean eventBean = new XNEventBean("monitor", "alive_duration");
            eventBean.putEvent_name("进程存活");
            eventBean.putExtra_Event_Map(extraMap);
            eventBean.putAlive_duration_hour(aliveDuration);
            String type = DeviceUtils.getReportType(eventBean);
            EventReporter.getInstance().report(false, type, eventBean);

            getProcessKv().remove("xn_sp_app_progress_duration");
        }
    }

    /**
     * <pre>
     *     @Description : app使用时长上报
     * </pre>
     */
    public static void reportAppEnd() {
        HashMap<String, Object> extraMap = new HashMap<>();
        long appStartTime = getProcessKv().decodeLong("xn_key_start_time", 0L);
        long appPauseTime = getProcessKv().decodeLong("xn_key_pause_time", 0L);
        // Pause minus start. For example, start 1000 and pause 61000 give 60000. Either value
        // missing, or a start after the pause, forces 0 and no report.
        long appDuration = appPauseTime - appStartTime;
        Logger.warn("-->>> APP使用时长: " + appDuration + " 开始："+appStartTime+" 暂停："+appPauseTime);
        if (appStartTime == 0L || appPauseTime == 0L) {
            appDuration = 0L;
        } else if (appStartTime > appPauseTime) {
            appDuration = 0L;
        }

        if (appDuration > 0L) {
            XNEventBean eventBean = new XNEventBean("exit", "app_end");
            eventBean.putEvent_name("app退出");
            eventBean.putApp_duration(appDuration);
            eventBean.putExtra_Event_Map(extraMap);
            // The keys are cleared only when a duration is reported, so an invalid pair stays in
            // the store for the next call.
            getProcessKv().remove("xn_key_start_time");
            getProcessKv().remove("xn_key_pause_time");
            String type = DeviceUtils.getReportType(eventBean);
            EventReporter.getInstance().report(false, type, eventBean);
        }
    }

    /**
     * wifi、2G、3G、4G、5G、other
     */
    public static String getNetworkType(boolean supportWifi) {
        Context application = DeviceInfoManager.getInstance().application;
        if (application == null) {
            return "other";
        }

        // Wi-Fi is detected only when supportWifi is true. Otherwise a device on Wi-Fi is
        // classified by its cellular radio type.
        if (supportWifi) {
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            boolean isWifiConnected = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWifiConnected) {
                return "wifi";
            }
        }

        // Without phone permission the result is "other", even on a cellular connection.
        if (hasPhonePermission()) {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "other";
            }

            int value = telephonyManager.getNetworkType();
            // Maps radio constants to generations. For example, EDGE gives "2G", HSPAP "3G", LTE
            // "4G" and NR "5G"; any unlisted or unknown type gives "other".
            switch (value) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE: {
                    return "2G";
                }
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP: {
                    return "3G";
                }
                case TelephonyManager.NETWORK_TYPE_LTE: {
                    return "4G";
                }
                case TelephonyManager.NETWORK_TYPE_NR: {
                    return "5G";
                }
                default:
                    return "other";
            }

        } else {
            return "other";
        }
    }

    public static boolean isImmediateEvent(boolean isSuccess, XNEventBean eventBean) {
        if (eventBean == null) {
            return false;
        }
        String eventType = eventBean.getEvent_type();
        String eventCode = eventBean.getEvent_code();
        // isSuccess true makes every non-null bean immediate. Otherwise the bean is immediate only
        // if its type or code matches one of the listed values.
        if (isSuccess) {
            return true;
        }

        return TextUtils.equals(eventType, "advert") ||
                TextUtils.equals(eventType, "start") ||
                TextUtils.equals(eventType, "install") ||
                TextUtils.equals(eventType, "grant") ||
                TextUtils.equals(eventType, "real_time") ||
                TextUtils.equals(eventCode, "login") ||
                TextUtils.equals(eventCode, "register") ||
                TextUtils.equals(eventCode, "pay_status") ||
                TextUtils.equals(eventCode, "pay_success");
    }

    /**
     * Returns the name of whatever entry listFiles yields first, in no guaranteed order. Returns
     * "" when the folder is missing or empty, or when permission is lacking.
     */
    public static String findFirstFileName(String dir) {
        if (hasStoragePermission()) {
            String path = Environment.getExternalStorageDirectory().toString() + dir;
            File file = new File(path);
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        return f.getName();
                    }
                }
            }
        }
        return "";
    }

    public static String getWifiIpAddress(Context context) {
        if (context == null) {
            return "";
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return "";
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            int ip = info.getIpAddress();
            return (ip & 0xFF) +
                    "." +
                    ((ip >> 8) & 0xFF) +
                    "." +
                    ((ip >> 16) & 0xFF) +
                    "." +
                    ((ip >> 24) & 0xFF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The in-memory copy and the store are updated before the permission check, so without storage
     * access the uuid is still kept.
     */
    public static void saveUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        DeviceInfo.Holder.instance.uuidFromFile = uuid;
        getProcessKv().encode("xn_key_sp_uuid", uuid);
        if (!hasStoragePermission()) {
            return;
        }
        String dir = Environment.getExternalStorageDirectory().toString();
        File oldUuidDir = new File(dir + "/.xnuuid");
        // Every entry in the old folders is deleted before the new one is created, so each folder
        // ends up holding only the current uuid. A delete fails silently on a non-empty entry.
        if (oldUuidDir.exists() && oldUuidDir.isDirectory()) {
            File[] files = oldUuidDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        File oldUuidAndroidDir = new File(dir + "/Android/.xnuuid");
        if (oldUuidAndroidDir.exists() && oldUuidAndroidDir.isDirectory()) {
            File[] files = oldUuidAndroidDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // The uuid itself is the directory name. Unlike the local device id, the outcome of mkdirs
        // is not checked.
        File newUuidDir = new File(dir + "/.xnuuid" + "/" + uuid);
        if (!newUuidDir.exists()) {
            newUuidDir.mkdirs();
        }

        File newUuidAndroidDir = new File(dir + "/Android/.xnuuid" + "/" + uuid);
        if (!newUuidAndroidDir.exists()) {
            newUuidAndroidDir.mkdirs();
        }
    }

    /**
     * With writeToSp false the id is stored at once, whatever happens on disk. With true it is
     * stored only after at least one directory was newly created. The return value is true only in
     * that case.
     */
    public static boolean saveLocalDeviceId(String localDeviceId, boolean writeToSp) {
        if (TextUtils.isEmpty(localDeviceId)) {
            return false;
        }
        if (!writeToSp) {
            getProcessKv().encode("xn_key_sp_local_device_id", localDeviceId);
        }

        if (!hasStoragePermission()) {
            return false;
        }

        String oldLocalDeviceDirPath = Environment.getExternalStorageDirectory().toString() + "/.xn";
        File oldLocalDeviceIdDir = new File(oldLocalDeviceDirPath);
        if (oldLocalDeviceIdDir.exists() && oldLocalDeviceIdDir.isDirectory()) {
            File[] files = oldLocalDeviceIdDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        String oldLocalDeviceAndroidDirPath = Environment.getExternalStorageDirectory().toString() + "/Android/.xn";
        File oldLocalDeviceIdAndroidDir = new File(oldLocalDeviceAndroidDirPath);
        if (oldLocalDeviceIdAndroidDir.exists() && oldLocalDeviceIdAndroidDir.isDirectory()) {
            File[] files = oldLocalDeviceIdAndroidDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        String newLocalDeviceDirPath = Environment.getExternalStorageDirectory().toString() + "/.xn" + "/" + localDeviceId;
        File newLocalDeviceIdDir = new File(newLocalDeviceDirPath);
        boolean b1 = false;
        // If the old folder's entry could not be deleted and already carries this name, mkdirs is
        // skipped and that path counts as not created.
        if (!newLocalDeviceIdDir.exists()) {
            b1 = newLocalDeviceIdDir.mkdirs();
        }

        String newLocalDeviceAndroidDirPath = Environment.getExternalStorageDirectory().toString() + "/Android/.xn" + "/" + localDeviceId;
        File newLocalDeviceIdAndroidDir = new File(newLocalDeviceAndroidDirPath);
        boolean b2 = false;
        if (!newLocalDeviceIdAndroidDir.exists()) {
            b2 = newLocalDeviceIdAndroidDir.mkdirs();
        }

        if ((b1 || b2) && writeToSp) {
            getProcessKv().encode("xn_key_sp_local_device_id", localDeviceId);
        }
        return b1 || b2;
    }

    public static String getImei(Context context) {
        try {
            if (context == null) {
                return null;
            }

            // Android 10 (Q) and above return null without querying. From Android 8 (O) getImei is
            // used, and on older versions getDeviceId. An empty value, a missing manager or any
            // exception also gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return null;
            }

            if (!hasPhonePermission()) {
                return null;
            }

            String imei;
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = manager.getImei();
                } else {
                    imei = manager.getDeviceId();
                }
            } else {
                imei = null;
            }

            if (TextUtils.isEmpty(imei)) {
                imei = null;
            }
            return imei;
        } catch (Exception e) {
            Logger.warn("获取IMEI异常");
            return null;
        }

    }

    /**
     * 1:实时上传
     * 2:日志记录
     */
    public static String getReportType(XNEventBean eventBean) {
        // Returns "" for a null bean. Otherwise the choice is made with isSuccess false: type
        // "start" gives "1", while type "monitor" with code "alive_duration" gives "2".
        String type = "";
        if (eventBean != null) {
            if (DeviceUtils.isImmediateEvent(false, eventBean)) {//实时上报
                type = "1";
            } else {//日志记录
                type = "2";
            }
        }
        return type;
    }


    public static String findStoredUuid(String dir) {
        if (hasStoragePermission()) {
            String path = Environment.getExternalStorageDirectory().toString() + dir;
            File file = new File(path);
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String dirName = f.getName();
                        // Only an entry whose name is exactly 32 characters counts, and other
                        // entries are skipped. Unlike findFirstFileName, nothing found yields null
                        // rather than "".
                        if (!TextUtils.isEmpty(dirName) && dirName.length() == 32) {
                            return dirName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every listed permission must be granted for this process and uid. A null or empty list gives
     * false, and an exception is logged and also gives false.
     */
    static public boolean checkPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null || permissions.length <= 0) {
            return false;
        }
        try {
            for (String permission : permissions) {
                int result = context.checkPermission(permission, Process.myPid(), Process.myUid());
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error("checkPermissionList:" + e.toString());
        }
        return false;
    }

    /**
     * Opens the store by ID on each call in multi-process mode, so values written by one process
     * of the app are seen by the others.
     */
    public static MMKV getProcessKv(){
        return MMKV.mmkvWithID("XNPlusProcessKv", MMKV.MULTI_PROCESS_MODE);
    }

    public static void reportForegroundShow() {
        HashMap<String, Object> extraMap = new HashMap<>();
        XNEventBean eventBean = new XNEventBean("show", "forground_show");
        eventBean.putEvent_name("前台在线");
        eventBean.putExtra_Event_Map(extraMap);
        String type = DeviceUtils.getReportType(eventBean);
        EventReporter.getInstance().report(false, type, eventBean);
    }


    public static String getSimOperator(Context context){
        if(context == null){
            return null;
        }
        String simOperator = null;
        if(DeviceUtils.hasPhonePermission()){
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager == null){
                return null;
            }
            // An empty operator code becomes null. Without phone permission the result is null
            // too.
            simOperator = manager.getSimOperator();
            if(TextUtils.isEmpty(simOperator)){
                simOperator = null;
            }
        }
        return simOperator;
    }

    public static String getWlanMacAddress(){
        try {
            List <NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only the interface named wlan0 (case-insensitive) is read. The result is null
                // when it is absent, has no hardware address, or any exception occurs.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null) {
                    return null;
                }

                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // Formatter treats a negative byte as unsigned, so 0xAB prints as "AB". The
                    // trailing colon is trimmed afterwards, giving for example
                    // "02:00:AB:CD:EF:01".
                    sb.append(String.format("%02X:", b));
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getSimOperatorName(Context context) {
        if (context == null) {
            return null;
        }
        String nameOfSim = null;
        if (hasPhonePermission()) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android 9 (P) the carrier id name is tried first. If it is empty, the operator
            // name is used when the SIM is ready, and otherwise the literal "unknow". Without
            // phone permission the result is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                CharSequence simCarrierIdName = manager.getSimCarrierIdName();
                nameOfSim = TextUtils.isEmpty(simCarrierIdName) ? null : simCarrierIdName.toString();
            }
            if (TextUtils.isEmpty(nameOfSim)) {
                nameOfSim = manager.getSimState() == TelephonyManager.SIM_STATE_READY ? manager.getSimOperatorName() : "unknow";
            }
        }
        return nameOfSim;
    }

}
