/*
 * Process-wide singleton that prepares app parameters and gathers device attributes for
 * statistics. init stores the Application, initialises MMKV, records version data into AppParams,
 * registers ForegroundTracker and starts the process timer. collectDeviceInfo does nothing until
 * init has stored an Application. It then reads screen size, Android ID, MAC, SIM, IMEI, memory
 * and IP into Holder.instance, registers a network listener and starts background GAID and UUID
 * fetches. Those listeners later write networkType into the object returned by getDeviceInfo.
 */
package com.quatatec.plus.statistic.core;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tencent.mmkv.MMKV;
import com.quatatec.plus.statistic.bean.XNUrlBean;
import com.quatatec.plus.statistic.device.DelayScheduler;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.device.GaidFetcher;
import com.quatatec.plus.statistic.device.UuidFetchTask;
import com.quatatec.plus.statistic.lifecycle.ForegroundTracker;
import com.quatatec.plus.statistic.network.NetworkChangeReceiver;
import com.quatatec.plus.statistic.network.NetworkStateCallback;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.info.DeviceInfo.Holder;
import com.quatatec.plus.statistic.scheduler.EventTimer;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.ThreadTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceInfoManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    public static volatile DeviceInfoManager instance;
    public Vector<XNUrlBean> urlBeans = new Vector<XNUrlBean>();

    /**
     * Created eagerly, and recreated by getDeviceInfo or collectDeviceInfo if the public field is
     * set to null, so getDeviceInfo never returns null.
     */
    public DeviceInfo deviceInfo = new DeviceInfo();

    public Application application;

    /**
     * Acts only for a non-null Application different from the stored one, so repeating the call
     * with the same app neither re-initialises MMKV nor registers lifecycle callbacks twice.
     * Returns this for chaining, as in getInstance().init(app).collectDeviceInfo().
     */
    public DeviceInfoManager init(Application app) {
        if(app != null && app != this.application) {
            this.application = app;
            //初始化mmkv
            MMKV.initialize(app);
            try {
                final String appPackageName = app.getPackageName();
                // Set before the package lookup so the name is recorded even if getPackageInfo
                // throws.
                AppParams.Holder.instance.packageName = appPackageName;
                PackageManager mPackageManager = app.getApplicationContext().getPackageManager();
                if (mPackageManager != null) {
                    PackageInfo pi = mPackageManager.getPackageInfo(appPackageName, 0);
                    if (pi != null) {
                        AppParams.Holder.instance.versionName = pi.versionName;
                        AppParams.Holder.instance.versionCode = String.valueOf(pi.versionCode);
                        // A stored 0 means no earlier version was saved, so a first run is never
                        // flagged as a change. Example: stored 5, installed 6 gives versionChanged
                        // true and oldVersionCode "5"; stored 6, installed 6 gives false.
                        int lastVersion = DeviceUtils.getProcessKv().decodeInt("xn_sp_app_version", 0);
                        if (lastVersion != 0 && pi.versionCode != lastVersion) {
                            AppParams.Holder.instance.versionChanged = true;
                            AppParams.Holder.instance.oldVersionCode = "" + lastVersion;
                            AppParams.Holder.instance.oldVersionName = DeviceUtils.getProcessKv().decodeString("xn_sp_app_version_name", "");
                        } else {
                            AppParams.Holder.instance.versionChanged = false;
                        }
                        // Saved only after the comparison above so the next launch compares
                        // against this version; saving first would make every comparison equal.
                        int versionCode = pi.versionCode;
                        DeviceUtils.getProcessKv().encode("xn_sp_app_version", versionCode);
                        final String versionName = pi.versionName;
                        DeviceUtils.getProcessKv().encode("xn_sp_app_version_name", versionName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Logger.warn("\u83b7\u53d6APP\u5f02\u5e38");
            }
            if (null == ForegroundTracker.instance) {
                ForegroundTracker.instance = new ForegroundTracker();
            }
            app.registerActivityLifecycleCallbacks(ForegroundTracker.instance);
            EventTimer.getInstance().startProcessTimer();

        }
        return this;
    }

    /**
     * The unlocked check skips synchronisation once created; the locked recheck stops two threads
     * from both constructing a manager.
     */
    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoManager.class) {
                if (instance == null) {
                    instance = new DeviceInfoManager();
                }
            }
        }
        return instance;
    }

    public DeviceInfo getDeviceInfo() {

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return this.deviceInfo;
    }

    /**
     * Each call reads every value again, registers another network listener and starts another
     * GAID fetch; the UUID fetch is queued only while no UUID is stored.
     */
    public DeviceInfoManager collectDeviceInfo() {

        if (application == null) {
            return this;
        }
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        Context context = application;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        Holder.instance.screenWidth = mScreenWidth;
        Holder.instance.screenHeight = mScreenHeight;
        String androidId = null;
        try {
            // Any exception leaves androidId null, and null is stored as is.
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Holder.instance.androidId = androidId;

        String anDeviceId = DeviceUtils.getLocalDeviceId();
        Holder.instance.localDeviceId = anDeviceId;

        String macAddress = null;
        try {
            // API 23 reads the first line of the wlan0 sysfs file, API 24 and above asks
            // DeviceUtils, and older levels take the WifiInfo value upper-cased with an English
            // locale so the result does not depend on the device locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    String str = "/sys/class/net/wlan0/address";
                    String macSerial = null;
                    // The reader closes automatically; an IOException leaves macSerial null, which
                    // becomes an empty string below.
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(str)))) {
                        macSerial = bufferedReader.readLine();
                    } catch (IOException e) {
                        // 读取失败时MAC留空
                    }
                    macAddress = macSerial;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    macAddress = DeviceUtils.getWlanMacAddress();
                }
            } else {
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = null;
                if (null != wifiMgr) {
                    try {
                        wifiInfo = wifiMgr.getConnectionInfo();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    if (null != wifiInfo) {
                        macAddress = wifiInfo.getMacAddress();
                        if (!TextUtils.isEmpty(macAddress)) {
                            macAddress = macAddress.toUpperCase(Locale.ENGLISH);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        /**
         * 没有拿到mac地址直接上传空
         */
        if (macAddress == null || macAddress.equalsIgnoreCase("020000000000")) {
            Logger.debug("\u6ca1\u6709\u83b7\u53d6\u5230MAC");
            macAddress = "";
        }
        Holder.instance.macAddress = macAddress;
        String simOperator = DeviceUtils.getSimOperator(context);
        Holder.instance.simOperatorId = simOperator;
        String simOperatorName = DeviceUtils.getSimOperatorName(context);
        Holder.instance.simOperatorName = simOperatorName;

        String imeiS = DeviceUtils.getImei(context);
        Holder.instance.imei = imeiS;
        // Stays 0 if /proc/meminfo cannot be read, so totalMemory is then "0".
        long ram = 0;
        {
            BufferedReader localBufferedReader = null;
            try {
                FileReader localFileReader = new FileReader("/proc/meminfo");
                localBufferedReader = new BufferedReader(localFileReader, 2048);
                String memTotal = localBufferedReader.readLine();
                // Keeps the first line from the MemTotal label on, then deletes every run of
                // non-digits. Example: "MemTotal:    3844000 kB" becomes "3844000", parsed to
                // 3844000, a value the kernel reports in kB.
                int labelIndex = memTotal.indexOf("MemTotal:");

                memTotal = memTotal.substring(labelIndex);
                String regEx = "\\D+";
                memTotal = memTotal.replaceAll(regEx, "");
                ram = Integer.parseInt(memTotal);
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (localBufferedReader != null) {
                        localBufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }

        Holder.instance.totalMemory = "" + ram;
        String ip = DeviceUtils.getWifiIpAddress(context);
        Holder.instance.ipAddress = ip;
        registerNetworkChangeReceiver(application);

        //GAID
        if (application != null) {
            // The GAID saved by an earlier run is published at once; GaidFetcher runs on its own
            // thread, so this method does not wait for it.
            String gaid = DeviceUtils.getProcessKv().decodeString("xn_sp_gaid", "");
            Holder.instance.gaid = gaid;
            Logger.warn("\u672c\u5730Gaid:" + gaid);

            // A new single-thread executor is created on every call; shutdown lets the fetch
            // finish and then ends its thread.
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new GaidFetcher(application));
            singleThreadExecutor.shutdown();

        }
        Logger.warn("---->> \u521d\u59cb\u5316\u8bf7\u6c42uuid ");
        String uuidStr = Holder.instance.getUuidFromFile();
        // Queued only when getUuidFromFile returns null or empty; ThreadTools.check is called when
        // the shared executor is null, before the task is executed on it.
        if (TextUtils.isEmpty(uuidStr)) {
            DelayScheduler.getInstance().fillDelays();
            UuidFetchTask task = new UuidFetchTask();
            if (ThreadTools.executor == null) {
                ThreadTools.check();
            }
            ThreadTools.executor.execute(task);
        }
        return this;
    }

    /**
     * API 21 and above register a NetworkStateCallback with a default NetworkRequest, skipping
     * registration silently if ConnectivityManager is null; older levels register a
     * NetworkChangeReceiver for CONNECTIVITY_ACTION. Neither is unregistered here.
     */
    private void registerNetworkChangeReceiver(Application context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final NetworkStateCallback callback = new NetworkStateCallback();
            NetworkRequest request = new NetworkRequest.Builder().build();
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                manager.registerNetworkCallback(request, callback);
            }
        } else {//处理注册的广播接收器   （低版本）
            final IntentFilter networkChangeFilter = new IntentFilter();
            networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            NetworkChangeReceiver receiver = new NetworkChangeReceiver();
            context.registerReceiver(receiver, networkChangeFilter);
        }
    }

}
