/*
 * Schedules the SDK's delayed and repeating background reports on TaskScheduler and keeps one
 * ScheduledFuture per task code in taskFutures. The codes are 0 for the 15 s upload loop, 1 for
 * the 30 s exit report, 2 for the 10 s effective-active report and 3 for the 60 s process-duration
 * counter. Each start method cancels and replaces the earlier future for its code, so restarting a
 * timer resets it instead of running two copies.
 */
package com.quatatec.plus.statistic.scheduler;

import android.os.SystemClock;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.info.DeviceInfo.Holder;
import com.quatatec.plus.statistic.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * 事件定时器
 * 支持任务取消和重置
 */
public final class EventTimer {
    public static volatile EventTimer instance;

    public static long lastTime;

    /**
     * Elapsed-realtime milliseconds of the last counted process-duration tick; it starts at 0, so
     * the first tick passes the 10 ms check.
     */
    public static long progressTime;

    public HashMap<Integer, ScheduledFuture> taskFutures;

    public final synchronized HashMap<Integer, ScheduledFuture> getTaskFutures() {
        // Created lazily under the instance lock; every method here that touches the map
        // synchronizes on the same instance.
        if (taskFutures == null) {
            taskFutures = new HashMap<>();
        }
        return taskFutures;
    }

    /**
     * 取消指定任务
     */
    public synchronized void cancelTask(int taskCode) {
        ScheduledFuture future = getTaskFutures().get(taskCode);
        // Cancelling with true also interrupts a running task. The entry is removed even when no
        // future exists, so an unknown code only causes a map removal.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
        }
        getTaskFutures().remove(taskCode);
    }

    /**
     * 启动有效活跃定时器
     */
    public synchronized void startEffectiveActiveTimer() {
        Runnable task = this::reportEffectiveActive;
        // The new task is scheduled first; cancelTask then stops the old one, and put replaces it
        // in the map.
        ScheduledFuture future = TaskScheduler.getInstance().scheduleDelayed(10L, task);
        cancelTask(2);
        getTaskFutures().put(2, future);
    }

    /**
     * 启动上传定时器
     */
    public synchronized void startUploadTimer() {
        // First run after 15 s, then every 15 s at a fixed rate; an exception thrown from this
        // lambda stops all later runs. Sending requires, in order, a uuid from file, a configured
        // real-time URL and an enabled core DeviceInfo; if any is missing, only a log line is
        // written.
        ScheduledFuture future = TaskScheduler.getInstance().scheduleRepeating(15L, 15L, () -> {
            Logger.debug("--> 定时15s了，上报数据库中事件！");
            EventReporter reporter = EventReporter.getInstance();
            String message;
            if (TextUtils.isEmpty(Holder.instance.getUuidFromFile())) {
                message = "15s定时到，但uuid上报数据为空！";
            } else {
                if (!TextUtils.isEmpty(DeviceUtils.getRealTimeUrl())) {
                    if (!DeviceInfoManager.getInstance().getDeviceInfo().enabled) {
                        Logger.error("15s定时到，但牛数sdk初始化init未完成，不上报数据");
                        return;
                    }
                    DeviceInfo devInfo = DeviceInfoManager.getInstance().getDeviceInfo();
                    if (devInfo == null || !devInfo.enabled) {
                        Logger.error("15s定时到 牛数sdk初始化init未完成,不发送数据");
                        return;
                    }
                    Logger.debug("15s定时到，读取本地所有事件进行上报！");
                    reporter.getReportThread().send("1", 1, 0);
                    reporter.getReportThread().send("2", 1, 0);
                    return;
                }
                message = "15s定时到，但没有配置realUrl！";
            }
            Logger.error(message);
        });
        cancelTask(0);
        getTaskFutures().put(0, future);
    }

    /**
     * 启动退出定时器
     */
    public synchronized void startExitTimer() {
        Runnable task = this::reportExit;
        ScheduledFuture future = TaskScheduler.getInstance().scheduleDelayed(30L, task);
        cancelTask(1);
        getTaskFutures().put(1, future);
    }


    /**
     * 启动进程时长定时器
     */
    public synchronized void startProcessTimer() {
        ScheduledFuture future = TaskScheduler.getInstance().scheduleRepeating(60L, 60L, () -> {
            // A tick counts only when more than 10 ms have passed since the last counted one.
            long now = SystemClock.elapsedRealtime();
            long difference = now - progressTime;
            if (difference > 10L) {
                progressTime = now;
                // Each counted tick adds 60,000 ms to the stored total. Starting from zero, the
                // 60th tick reaches 3,600,000 and triggers the report, and every later tick
                // reports again while the stored value stays at or above that.
                long duration = DeviceUtils.getProcessKv().decodeLong("xn_sp_app_progress_duration", 0L) + 60000L;
                DeviceUtils.getProcessKv().encode("xn_sp_app_progress_duration", duration);
                if (duration >= 3600000L) {
                    Logger.warn("--> 进程时长60s了，上报进程存活时长：" + duration);
                    DeviceUtils.reportAppProgressDuration();
                } else {
                    Logger.debug("--> 进程时长60s了");
                }
            }
        });
        cancelTask(3);
        getTaskFutures().put(3, future);
    }

    public static EventTimer getInstance() {
        if (instance == null) {
            synchronized (EventTimer.class) {
                if (instance == null) {
                    instance = new EventTimer();
                }
            }
        }
        return instance;
    }

    /**
     * 有效活跃业务，10秒
     */
    private void reportEffectiveActive() {
        Logger.debug("--> 有效活跃10s了，上报一次有效活跃事件！");
        // Removes this task's own map entry once it has fired; reportExit does the same for code
        // 1.
        cancelTask(2);
        HashMap<String, Object> specialEvent = new HashMap<>();
        XNEventBean eventBean = new XNEventBean("start", "effective_active");
        eventBean.putEvent_name("有效活跃");
        eventBean.putExtra_Event_Map(specialEvent);
        String reportType = DeviceUtils.getReportType(eventBean);
        EventReporter.getInstance().report(false, reportType, eventBean);
    }

    /**
     * 退出应用业务，30秒
     */
    private void reportExit() {
        Logger.debug("--> 回到后台30s了，上报一次退出事件！");
        cancelTask(1);
        DeviceUtils.reportAppEnd();
    }
}
