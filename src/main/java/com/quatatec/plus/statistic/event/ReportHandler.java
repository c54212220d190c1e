/*
 * Runs on the ReportThread looper. Each message carries a virtual URL in obj and a mode in what: 0
 * batched, 1 immediate, 2 retry. It loads that URL's stored events and, in batched mode, skips
 * sending below 30 rows. Otherwise it builds a common block from device and app info, adds
 * parameters from callbacks registered in AddParametersRegistry and merges per-event fields, then
 * encrypts the JSON and posts it synchronously to the real-time URL. Sent rows are deleted on
 * success; otherwise one retry is queued after 3 seconds. Device values it fills lazily are cached
 * back into the shared DeviceInfo.
 */
package com.quatatec.plus.statistic.event;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quatatec.plus.statistic.bean.XNCommonParams;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.net.UuidHttpClient;
import com.quatatec.plus.statistic.observer.AddParametersCallBack;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.registry.AddParametersRegistry;
import com.quatatec.plus.statistic.util.DateUtils;
import com.quatatec.plus.statistic.util.EncryptUtils;
import com.quatatec.plus.statistic.util.HashUtils;
import com.quatatec.plus.statistic.util.JsonUtil;
import com.quatatec.plus.statistic.util.Logger;

import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在上报线程中根据virtualUrl从DB查询埋点，拼装公参后加密上报，成功后删除已上报的数据。
 */
public class ReportHandler extends Handler {
    /**
     * This is the owning thread: its handler is used to drop duplicate messages and its send
     * schedules retries.
     */
    public final ReportThread reportThread;

    public ReportHandler(ReportThread reportThread, Looper looper) {
        super(looper);
        this.reportThread = reportThread;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg == null) {
            return;
        }
        if (msg.obj == null) {
            return;
        }
        // Queued messages with the same what and the same obj are dropped (Handler matches obj by
        // reference), because this run reads every stored row for the URL anyway.
        Handler handler = reportThread.handler;
        if (handler != null) {
            handler.removeMessages(msg.what, msg.obj);
        }
        String virtualUrl = msg.obj.toString();
        if (TextUtils.isEmpty(virtualUrl)) {
            Logger.error("准备查询数据，但查找虚拟地址virtualUrl为空！");
            return;
        }
        //查找真实地址
        String realTimeUrl = DeviceUtils.getRealTimeUrl();
        if (TextUtils.isEmpty(realTimeUrl)) {
            Logger.error("准备发送数据，但上报地址url为空！");
            return;
        }
        List<XNDBEventBean> queryEvents;
        try {
            // A failed query is treated the same as an empty result.
            queryEvents = XNDBEventDatabase.getInstance().getXNEventsDao().queryEvents(virtualUrl);
        } catch (Exception e) {
            queryEvents = null;
            e.printStackTrace();
        }

        // For example, 29 stored rows with what 0 return without sending, while the same 29 rows
        // with what 1 or 2 are sent.
        if (queryEvents == null || queryEvents.size() == 0) {
            Logger.debug("准备发送数据，但从数据库读取的条数为0，不执行上报！" + realTimeUrl);
            return;
        } else if (msg.what == 0 && queryEvents.size() < 30) {
            // 非立即上报的消息需攒够30条才上报
            Logger.debug("准备发送数据，但只有" + queryEvents.size() + "条，不满足30条上报条件，不执行上报！" + realTimeUrl);
            return;
        }
        Logger.debug("准备发送数据，一共" + queryEvents.size() + "条，开始上报！" + "virtualUrl=" + virtualUrl + "++++" + realTimeUrl);

        //拼装上报数据
        HashMap<String, Object> commonExtraParameters = new HashMap<>();
        //获取动态注入公参
        AddParametersRegistry registry = AddParametersRegistry.getInstance();
        // Every callback fills the same map, so a later callback can overwrite a key set by an
        // earlier one; mergeParams then adds these keys only to events that lack them.
        List<AddParametersCallBack> callbacks = registry.callBacks;
        if (callbacks != null && callbacks.size() > 0) {
            for (AddParametersCallBack callBack : registry.callBacks) {
                if (callBack != null) {
                    callBack.onAddEventParameters(commonExtraParameters);
                }
            }
        }
        // The common block is built once per send and shared by every event in the batch.
        XNCommonParams commonParams = new XNCommonParams();

        DeviceInfo deviceInfo = DeviceInfo.Holder.instance;
        AppParams appParams = AppParams.Holder.instance;
        commonParams.setScreen_height("" + deviceInfo.screenHeight);
        commonParams.setScreen_width("" + deviceInfo.screenWidth);
        commonParams.setUpload_time(DateUtils.formatTime(System.currentTimeMillis()));
        commonParams.setOs_system("1");
        // A null release or model is replaced with UnKnown, so the field is never null.
        if (Build.VERSION.RELEASE == null) {
            commonParams.setOs_version("UnKnown");
        } else {
            commonParams.setOs_version(Build.VERSION.RELEASE);
        }
        commonParams.setApp_version(appParams.versionName);
        if (Build.MODEL == null) {
            commonParams.setPhone_model("UnKnown");
        } else {
            commonParams.setPhone_model(Build.MODEL.trim());
        }
        commonParams.setSdk_version("1.0.0.008");
        commonParams.setMarket_name(appParams.marketName);
        // Operator name and id are looked up only when empty and cached in the shared DeviceInfo,
        // so later sends reuse them.
        if (TextUtils.isEmpty(deviceInfo.simOperatorName)) {
            deviceInfo.simOperatorName = DeviceUtils.getSimOperatorName(DeviceInfoManager.getInstance().application);
        }
        commonParams.setSim_operator_name(deviceInfo.simOperatorName);
        if (TextUtils.isEmpty(deviceInfo.simOperatorId)) {
            deviceInfo.simOperatorId = DeviceUtils.getSimOperator(DeviceInfoManager.getInstance().application);
        }
        commonParams.setSim_operator_id(deviceInfo.simOperatorId);
        // The hashed imei is derived from imeiOriginal only when no hash is cached; an empty hash
        // is set to null, so the next send tries again.
        if (TextUtils.isEmpty(deviceInfo.imei)) {
            if (TextUtils.isEmpty(deviceInfo.imeiOriginal)) {
                deviceInfo.imeiOriginal = DeviceUtils.getImei(DeviceInfoManager.getInstance().application);
            }
            deviceInfo.imei = HashUtils.hash(deviceInfo.imeiOriginal);
            if (TextUtils.isEmpty(deviceInfo.imei)) {
                deviceInfo.imei = null;
            }
        }
        commonParams.setImei(deviceInfo.imei);
        // imeiOriginal is fetched here when it is still empty, for example when a hashed imei was
        // already cached by an earlier send.
        if (TextUtils.isEmpty(deviceInfo.imeiOriginal)) {
            deviceInfo.imeiOriginal = DeviceUtils.getImei(DeviceInfoManager.getInstance().application);
        }
        commonParams.setImei_original(deviceInfo.imeiOriginal);
        commonParams.setAndroid_id(deviceInfo.androidId);
        commonParams.setProduct_name(appParams.productName);
        commonParams.setApp_id(appParams.appId);
        commonParams.setUuid(deviceInfo.getUuidFromFile());
        commonParams.setOld_uuid(deviceInfo.getUuid());
        if (TextUtils.isEmpty(deviceInfo.localDeviceId)) {
            deviceInfo.localDeviceId = DeviceUtils.getLocalDeviceId();
        }
        commonParams.setLocal_device_id(deviceInfo.localDeviceId);
        commonParams.setMac(deviceInfo.macAddress);
        commonParams.setSerial_number(Build.SERIAL);
        commonParams.setXnid(deviceInfo.xnid);

        commonParams.setManufacturer(Build.MANUFACTURER);//工厂型号

        if (Build.BRAND == null) {
            commonParams.putExtraString("brand", "UnKnown");
        } else {
            commonParams.putExtraString("brand", Build.BRAND.trim());
        }
        commonParams.putExtraString("package_name", appParams.packageName);
        commonParams.putExtraString("old_uuid_inner", deviceInfo.getDeviceId());
        commonParams.putExtraString("gaid", deviceInfo.gaid);
        commonParams.putExtraString("app_version_code", appParams.versionCode);

        // The block is serialized with Gson and converted to org.json so it can nest in the
        // payload; if that fails, the payload is sent without common.
        String commonJson = JsonUtil.gson.toJson(commonParams);
        JSONObject sendJsonObject = new JSONObject();
        try {
            sendJsonObject.put("common", JsonUtil.toJsonObject(commonJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        // Null rows and rows with empty JSON are skipped, but they stay in queryEvents and are
        // deleted with the batch on success.
        for (XNDBEventBean eventBean : queryEvents) {
            if (eventBean == null) {
                continue;
            }
            String eventJson = eventBean.getEvent();
            if (TextUtils.isEmpty(eventJson)) {
                continue;
            }
            JSONObject jsonObject = JsonUtil.toJsonObject(eventJson);
            JSONObject extraEventMap = null;
            try {
                // get throws when extra_event_map is absent, which leaves null, and mergeParams
                // then starts from a new object.
                extraEventMap = (JSONObject) jsonObject.get("extra_event_map");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject finalExtraEventMap = ReportThread.mergeParams(commonExtraParameters, extraEventMap);
            try {
                jsonObject.put("extra_event_map", finalExtraEventMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // IP, user id, location, ua and network type are read at send time, so every row
                // in the batch gets current values, not the values from when it was recorded.
                jsonObject.put("ip", deviceInfo.ipAddress);
                com.quatatec.plus.statistic.core.DeviceInfo config = DeviceInfoManager.getInstance().getDeviceInfo();
                if (config != null) {
                    jsonObject.put("user_id", config.userId);
                    jsonObject.put("latitude", config.latitude);
                    jsonObject.put("longitude", config.longitude);
                    jsonObject.put("ua", config.ua);
                    // The network type is looked up once when empty and cached on the shared
                    // config.
                    if (TextUtils.isEmpty(config.networkType)) {
                        config.networkType = DeviceUtils.getNetworkType(true);
                    }
                    jsonObject.put("network_type", config.networkType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray.put(jsonObject);
        }
        try {
            sendJsonObject.put("events", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sendData = sendJsonObject.toString();
        Logger.debug("准备发送数据，sendData:" + sendData);
        // Only the encrypted bytes are posted; the plain JSON appears only in the debug log.
        byte[] encryptBytes = new byte[0];
        try {
            //加密
            encryptBytes = EncryptUtils.encrypt(sendData);
            if (encryptBytes != null) {
                Logger.debug("准备发送数据，sendData 加密:" + new String(encryptBytes, "utf-8"));
            }
        } catch (Exception e) {
            Logger.debug("准备发送数据，sendData加密异常:" + e.getMessage());
            e.printStackTrace();
        }

        XNResponse xnResponse = null;
        UuidHttpClient httpClient = UuidHttpClient.getInstance();
        // When the client is not ready, no request is made and xnResponse stays null, so the
        // failure branch below runs.
        if (httpClient.isReady()) {
            RequestBody body = RequestBody.create(UuidHttpClient.JSON_MEDIA_TYPE, encryptBytes);
            Request request = new Request.Builder().url(realTimeUrl).post(body).build();
            // execute blocks this looper thread, so later messages wait until the call ends;
            // try-with-resources closes the response.
            try (Response response = httpClient.getClient().newCall(request).execute()) {
                String sendResult = response.body().string();
                String resultLog = "发送结果是 sendResult = " + sendResult;
                if (Logger.enabled) {
                    Log.d(">>>XNPlus ", resultLog.replaceFirst("\r\n", ""));
                }
                // A network or parse exception leaves xnResponse null, which takes the retry path.
                xnResponse = JsonUtil.fromJson(sendResult, XNResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("发送结果是 sendResult = " + e.toString());
                xnResponse = null;
            }
        }
        if (xnResponse != null && xnResponse.isSuccess()) {
            //删除上报过的数据
            try {
                // Only the rows read at the start are deleted; rows inserted after the query stay
                // for the next send.
                XNDBEventDatabase.getInstance().getXNEventsDao().delete(queryEvents);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // For example, a failed what 0 or 1 queues a what 2 message after 3000 ms, and a
            // failed what 2 queues nothing, leaving the rows stored.
            if (msg.what != 2) {
                reportThread.send(virtualUrl, 2, 3000);
            }
        }
    }
}
