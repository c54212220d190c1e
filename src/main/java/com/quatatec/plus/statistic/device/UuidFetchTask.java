/*
 * Requests a uuid and a local device id from the server and stores them when the request succeeds.
 * A limit reply sets UuidLimitFlag and schedules one timed retry with argument 30. Any other
 * failure or exception schedules a polling retry with argument -1. Each retry submits a new
 * UuidFetchTask to ThreadTools.executor. Success clears the flag and releases the DelayScheduler
 * timers.
 */
package com.quatatec.plus.statistic.device;

import android.os.Handler;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.bean.XNUuidBean;
import com.quatatec.plus.statistic.bean.XNUuidParams;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.net.UuidHttpClient;
import com.quatatec.plus.statistic.util.JsonUtil;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.ThreadTools;

import java.lang.ref.WeakReference;

public final class UuidFetchTask implements Runnable {

    @Override
    public void run() {
        try {
            // Device parameters are rebuilt on every run, so each retry sends the current values.
            final XNUuidParams uuidParams = DeviceParams.buildDeviceParams();
            final String jsonString = JsonUtil.gson.toJson(uuidParams);
            Logger.warn("uuid params = " + jsonString);

            final XNResponse<XNUuidBean> xnResponse = UuidHttpClient.getInstance()
                    .post("https://uuidservice.example/sendTo/getuuid", jsonString);
            // UuidHttpClient.post returns null when it is not ready or when the request or parsing
            // fails. Throwing here sends that case to the polling retry in the catch block.
            if (xnResponse == null) throw new RuntimeException("");
            if (!xnResponse.isSuccess()) {
                if (xnResponse.isLimit()) { // 用户限流
                    // While the flag is set, only the timer's own run goes out, as the timer
                    // clears it first. Every other run returns here, so failures do not pile up
                    // more retries.
                    if (UuidLimitFlag.limited) { // 限流时, 屏蔽轮询的重新请求的逻辑, 只放行一次定时器请求
                        return; // 限流中, 此时后续请求只放行定时
                    }
                    // 出现限流, 开始定时
                    UuidLimitFlag.setLimited(true);
                    DelayScheduler.getInstance().schedule(new DelayScheduler.Callback() {
                        @Override
                        public void execute() {
                            Logger.warn("==> 限流请求...");
                            // The timer's own run is the one let through: clearing the flag keeps
                            // a new limit reply from taking the early return, so it sets a new timer.
                            UuidLimitFlag.setLimited(false);
                            final Runnable task = new UuidFetchTask();
                            // check() runs only when the executor is null, so that execute below
                            // has an executor to use.
                            if (ThreadTools.executor == null) {
                                ThreadTools.check();
                            }
                            ThreadTools.executor.execute(task);
                            // After queuing the new run, every pending callback and message on
                            // DelayScheduler's handler is removed if the handler is still
                            // reachable, so queued polling retries do not run alongside this
                            // request.
                            final WeakReference<Handler> handlerRef = DelayScheduler.getInstance().handlerRef;
                            if (handlerRef != null) {
                                final Handler handler = handlerRef.get();
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }
                        }
                    }, 30);
                } else {
                    // A failure that is not a limit becomes an exception and takes the same
                    // polling retry path as errors.
                    throw new RuntimeException("");
                }
            } else {
                final XNUuidBean uuidBean = xnResponse.getData();
                // 获取uuid标识, 存储uuid, 更新Holder内的uuid内存变量
                if (uuidBean == null) throw new RuntimeException("");

                // 创建成功后, 写入uuid, 若为空, 则保留之前的值
                String uuid = uuidBean.getUuid();
                if (!TextUtils.isEmpty(uuid)) {
                    // The uuid is written to storage and to the in-memory Holder field, so later
                    // reads in this process see the new value without reading the file again.
                    DeviceUtils.saveUuid(uuid);
                    DeviceInfo.Holder.instance.uuidFromFile = uuid;
                }
                Logger.warn("-->> StatKit uuid = " + uuid);
                // 创建成功后, 写入localDeviceId, 若为空, 则保留之前的值
                String localDeviceId = uuidBean.getLocalDeviceId();
                if (!TextUtils.isEmpty(localDeviceId)) {
                    // The second argument is passed as false here; its effect lies inside
                    // DeviceUtils.
                    DeviceUtils.saveLocalDeviceId(localDeviceId, false);
                    DeviceInfo.Holder.instance.localDeviceId = localDeviceId;
                }
                Logger.warn("-->> StatKit localDeviceId = " + localDeviceId);
                // 成功后, 恢复非限流状态
                UuidLimitFlag.setLimited(false);
                // 最后成功, 释放掉所有定时
                DelayScheduler.getInstance().release();
            }
        } catch (final Exception e) {
            // Every exception, including the ones thrown on purpose above, lands here. The retry
            // it schedules does not clear UuidLimitFlag or remove handler messages, unlike the
            // limit timer.
            e.printStackTrace();
            DelayScheduler.getInstance().schedule(new DelayScheduler.Callback() {
                @Override
                public void execute() {
                    Logger.warn("==> 轮询请求...");
                    final Runnable task = new UuidFetchTask();
                    if (ThreadTools.executor == null) {
                        ThreadTools.check();
                    }
                    ThreadTools.executor.execute(task);
                }
            }, -1);
        }
    }
}
