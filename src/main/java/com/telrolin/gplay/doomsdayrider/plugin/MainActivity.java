/*
 * Application subclass that, at process start, initializes one analytics SDK, clears its IMEI on
 * first launch only, and pre-configures a second statistics SDK that CustomActivity later
 * initializes. The getters pass through identifiers from that second SDK.
 */
package com.telrolin.gplay.doomsdayrider.plugin;

import android.app.Application;
import android.util.Log;

import com.quatatec.plus.statistic.plus.ProjectXNPlusAPI;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;
import com.quatatec.plus.statistic.plus.XNPlusUploadMode;
import com.quatatec.statistic.Configuration;
import com.quatatec.statistic.NiuDataAPI;

public class MainActivity extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Unity", "onCreate: " + "Unity" + " " + "http://fat-probe.example");
        // Runs on every process start, before the first-launch block below calls this SDK's
        // setIMEI.
        NiuDataAPI.init(this, new Configuration()
                .logClose()
                .businessUrl("http://test-business.example/realisationaidataprobe")
                .serverUrl("http://probe.example")
                .setTimelyReport(true)
                .setAutoLocation(false)
                .setProductId("YOUR_PRODUCT_ID")
                .channel("Google"));

        // 首次启动时设置空IMEI
        MySharedPreferences.SharedPreferencesUtil sharedPreferencesUtil = MySharedPreferences.SharedPreferencesUtil.getInstance(this);
        // True is passed as the fallback, which matches a first launch; the stored value must be a
        // Boolean for this cast.
        boolean isFirstStart = (boolean) sharedPreferencesUtil.getData(Contants.IS_FIRST_START, true);
        if (isFirstStart) {
            // Saving false before setIMEI makes later launches skip this block, even if that call
            // throws.
            sharedPreferencesUtil.saveData(Contants.IS_FIRST_START, false);
            NiuDataAPI.setIMEI("");
        }

        // All setters are chained ahead of preInit(this); init() follows later in
        // CustomActivity.onCreate.
        XNPlusConfigApi.getInstance()
                .setUploadUrlMode(XNPlusUploadMode.MODE_RELEASE)
                .setAppId("YOUR_APP_ID")
                .setMarketName("Google")
                .setProductName("YOUR_PRODUCT_ID")
                .setUserId("")
                .setLatitude("")
                .setLongitude("")
                .setUa("")
                .preInit(this);

        XNPlusConfigApi.getInstance().setDebug(true);
    }

    /**
     * 获取UUID
     */
    public String GetUuid() {
        // Reads from the ProjectXNPlusAPI singleton, not the XNPlusConfigApi one configured in
        // onCreate.
        return ProjectXNPlusAPI.getInstance().getUuid();
    }

    /**
     * 获取XN设备ID
     */
    public String GetXNDeviceId() {
        return ProjectXNPlusAPI.getInstance().getXNDeviceId();
    }

    /**
     * 获取谷歌GAID
     */
    public String GetGaid() {
        return ProjectXNPlusAPI.getInstance().getGaid();
    }
}
