/*
 * Sends the uuid request as a JSON POST through a lazily built OkHttpClient and parses the reply
 * into XNResponse<XNUuidBean>. post first checks isReady, which needs a built client and an
 * enabled DeviceInfo from DeviceInfoManager. Every failure returns null instead of throwing.
 * getInstance hands out one shared instance through double-checked locking on the volatile field.
 */
package com.quatatec.plus.statistic.net;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.bean.XNUuidBean;
import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.util.JsonUtil;
import com.quatatec.plus.statistic.util.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UuidHttpClient {
    public volatile static UuidHttpClient instance;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public OkHttpClient client = null;

    /**
     * Builds the client once, with connection retry off and a 10 second connect timeout. If
     * building throws, the field stays null and the next call tries again.
     */
    public final OkHttpClient getClient() {
        if (client == null) {

            OkHttpClient client = null;
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.retryOnConnectionFailure(false);
                builder.connectTimeout(10, TimeUnit.SECONDS);
                client = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.client = client;

        }

        return client;
    }

    public boolean isReady() {
        final DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo();
        // When not ready, an error is logged and post returns null without sending anything.
        final boolean ready = getClient() != null && deviceInfo != null && deviceInfo.enabled;
        if (!ready) Logger.error("StatKit sdk初始化init未完成,不进行网络请求");
        return ready;
    }

    public XNResponse<XNUuidBean> post(final String url, final String json) {

        if (!isReady()) return null;

        Logger.debug("网络请求UUID = " + json);
        final RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // try-with-resources closes the response after its body is read, on both success and
        // failure.
        try (Response response = getClient().newCall(request).execute()) {
            String resultString = response.body().string();
            String logMessage = "网络请求UUID成功 = " + resultString;
            if (Logger.enabled) {
                // Only the first CRLF is removed from the logged text; parsing uses the unchanged
                // string.
                Log.d(">>>StatKit ", logMessage.replaceFirst("\r\n", ""));
            }
            return JsonUtil.fromJson(resultString, new TypeToken<XNResponse<XNUuidBean>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("网络请求UUID错误  = " + e.toString());
            // Network, body-reading and parsing exceptions all return null, which UuidFetchTask
            // turns into a polling retry.
            return null;
        }
    }

    public static UuidHttpClient getInstance() {
        if (instance == null) {
            synchronized (UuidHttpClient.class) {
                if (instance == null) {
                    instance = new UuidHttpClient();
                }
            }
        }
        return instance;
    }
}
