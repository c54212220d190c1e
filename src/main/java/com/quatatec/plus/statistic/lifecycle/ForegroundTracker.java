/*
 * Tracks whether the app is in the foreground by counting started activities, and reports
 * analytics events through EventReporter as that state changes. Activities whose class is in the
 * device info's excludedClasses are left out of the count, and their start is reported as a
 * separate event instead. The first counted start after a background period may report install,
 * upgrade and, after more than 30 seconds away, app start events, then starts the EventTimer
 * timers. The last counted stop with no resumed activity records the pause time and starts the
 * exit timer.
 */
package com.quatatec.plus.statistic.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.device.UuidFetchTask;
import com.quatatec.plus.statistic.device.UuidReporter;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.core.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.params.AppParams;
import com.quatatec.plus.statistic.scheduler.EventTimer;
import com.quatatec.plus.statistic.util.DateUtils;
import com.quatatec.plus.statistic.util.ForegroundUtils;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.util.ThreadTools;

import java.util.HashMap;
import java.util.List;

/**
 * 前后台跟踪器
 *
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static volatile ForegroundTracker instance;

    public boolean started = false;
    public boolean resumed = false;
    /**
     * Number of started activities that are not excluded; onActivityStarted adds one and
     * onActivityStopped subtracts one.
     */
    public int startedCount = 0;
    /**
     * Name of the last activity seen starting, reported as the source of the next start.
     */
    public String sourceActivityName;
    public String currentActivityName;


    // 判断当前界面是否在黑名单内
    public final boolean isBlackListed(Activity activity){
        // Matches by exact class name, so a subclass of a listed class is not excluded. A null
        // activity, missing device info or missing list all count as not excluded.
        if (activity!=null) {
            DeviceInfo config = DeviceInfoManager.getInstance().getDeviceInfo();
            List<Class> excludedClasses = config != null ? config.excludedClasses : null;
            if (excludedClasses != null) {
                for (Class aClass : excludedClasses) {
                    if (aClass != null && TextUtils.equals(activity.getClass().getName(), aClass.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        if (activity!=null) {
            // Set before the exclusion check so an excluded activity is still reported as the
            // current one.
            currentActivityName = activity.getClass().getName();
        }
        if(isBlackListed(activity)){
            String source = sourceActivityName;
            String current =currentActivityName;
            //埋点上报
            final HashMap<String, Object> properties = new HashMap<>();
            if (!TextUtils.isEmpty(source)) {
                properties.put("app_source_activity_name", source);
            }
            if (!TextUtils.isEmpty(current)) {
                properties.put("app_current_activity_name", current);
            }

            final XNEventBean eventsBean = new XNEventBean("custom", "app_black_activity_name");
            eventsBean.putEvent_name("黑名单界面名字");
            eventsBean.putExtra_Event_Map(properties);

            String report_type = DeviceUtils.getReportType(eventsBean);

            EventReporter.getInstance().report(false,report_type, eventsBean);
            //记录当前界面
            if (currentActivityName != null && !currentActivityName.equals(sourceActivityName)) {
                sourceActivityName = currentActivityName;
            }
            // Returning before startedCount changes means an excluded activity never moves the app
            // between foreground and background. It still becomes the source of the next start.
            return;
        }
        //回到前台
        startedCount++;
        // Only the move from background runs this block; when another activity starts while one is
        // already counted, only the names are updated.
        if (!started) {
            started = true;

            Logger.debug("回到前台");
            final EventTimer timer = EventTimer.getInstance();

            String source = sourceActivityName;
            String current = currentActivityName;

            // The install flag is written before the event is reported, so later foreground
            // entries skip the install event.
            boolean install = DeviceUtils.getProcessKv().decodeBool("xn_key_install", false);
            //没有安装的话发送安装事件
            if (!install) {
                Logger.warn("--> 上报安装事件");
                DeviceUtils.getProcessKv().encode("xn_key_install", true);

                final HashMap<String, Object> properties = new HashMap<>();

                final XNEventBean eventBean = new XNEventBean("install", "app_install");
                eventBean.putEvent_name("安装");

                eventBean.putExtra_Event_Map(properties);
                String report_type = DeviceUtils.getReportType(eventBean);
                EventReporter.getInstance().report(false, report_type, eventBean);
            }


            //上报升级事件
            final AppParams appParams = AppParams.Holder.instance;
            // Clearing versionChanged limits the upgrade event and UUID fetch to the first
            // foreground entry after it is set. The install flag is set too, so an upgraded app is
            // not later reported as a new install.
            if (appParams.versionChanged) {
                //如果版本升级
                appParams.versionChanged = false;
                Logger.warn("------ 版本升级....");
                Logger.warn("--> 上报安装事件");
                DeviceUtils.getProcessKv().encode("xn_key_install", true);
                String oldVersionCode = appParams.oldVersionCode;
                String oldVersionName = appParams.oldVersionName;

                HashMap<String, Object> properties = new HashMap<>();
                properties.put("app_old_version_code", oldVersionCode);
               properties.put("app_old_version_name", oldVersionName);

                XNEventBean eventBean = new XNEventBean("install", "app_upgrade");
                eventBean.putEvent_name("更新");
                eventBean.putExtra_Event_Map(properties);
                String report_type = DeviceUtils.getReportType(eventBean);
                EventReporter.getInstance().report(false, report_type, eventBean);

                //上报获取uuid事件
                Logger.warn("--> 上报获取UUID事件");
                UuidReporter.getInstance().reportFetchUuid();
                    UuidFetchTask uuidFetchTask = new UuidFetchTask();
                    // The executor is created through ThreadTools.check if it is still null before
                    // the fetch task is queued.
                    if (ThreadTools.executor == null) {
                        ThreadTools.check();
                    }
                    ThreadTools.executor.execute(uuidFetchTask);
            } else {
                Logger.warn("----- 未升级版本....");
            }

            Logger.warn("--->> 是否为冷启动: " + (EventTimer.lastTime != 0 ? "热启动" : "冷启动"));
            // lastTime is set when the app goes to the background. While it is still 0, the
            // difference equals the time since boot.
            long diffTime = SystemClock.elapsedRealtime() - EventTimer.lastTime;
            Logger.warn("--->> 是否为冷启动 diffTime: " + diffTime + "+++" + (diffTime > 30 * 1000));
            //冷启动上报
            if(diffTime > 30 * 1000){
                DeviceUtils.reportAppEnd();
                Logger.warn("-->> 上报进程存活时长");
                DeviceUtils.reportAppProgressDuration();

                Logger.warn("--> 上报启动事件");
                final HashMap<String, Object> properties = new HashMap<>();
                if (!TextUtils.isEmpty(source)) {
                    properties.put("app_source_activity_name", source);
                }
                if (!TextUtils.isEmpty(current)) {
                    properties.put("app_current_activity_name", current);
                }

                final XNEventBean eventsBean = new XNEventBean("start", "app_start");
                eventsBean.putEvent_name("app启动");
                eventsBean.putExtra_Event_Map(properties);

                String report_type = DeviceUtils.getReportType(eventsBean);
                EventReporter.getInstance().report(false, report_type, eventsBean);

                // 记录启动上报的时间
                Logger.warnWithTime("-->>> 记录开始时间: ");
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Stored as elapsed realtime, so it is comparable only with values from the same
                // boot, such as xn_key_pause_time.
                DeviceUtils.getProcessKv().encode("xn_key_start_time", elapsedRealtime);
            }

            //唤醒计时器
            timer.startEffectiveActiveTimer();
            //开启上报计时器
            timer.startUploadTimer();

            timer.cancelTask(1);
        }

        //记录当前界面
        if (currentActivityName != null && !currentActivityName.equals(sourceActivityName)) {
            sourceActivityName = currentActivityName;
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Excluded activities are ignored here and in onActivityPaused, so only counted activities
        // set or clear resumed.
        if(isBlackListed(activity)){
            return;
        }
        resumed = true;

        //记录进入前台的日期是否为当天
        if (!ForegroundUtils.isForegroundToday()) {
            //首次进入前台 或者 跨天. 上报
            String today = DateUtils.getToday();
            // This daily check runs on every counted resume, not only when the app returns to the
            // foreground.
            DeviceUtils.getProcessKv().encode("xn_key_foreground_date", today);
            DeviceUtils.reportForegroundShow();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(isBlackListed(activity)){
            return;
        }
        resumed = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(isBlackListed(activity)){
            return;
        }
        //回到后台
        startedCount--;

        //如果当前activity没有处于活动的界面, 且程序正在前台. 则为回到后台
        if (!resumed && started && startedCount <= 0) {
            // Reached when no counted activity is resumed and the count has fallen to zero or
            // below. Clearing started lets the next counted start be treated as a return to the
            // foreground.
            started = false;
            Logger.debug("回到后台");
            final EventTimer timer = EventTimer.getInstance();
            // 记录暂停的时间

            Logger.warn("--> 记录暂停时间....");
            // onActivityStarted subtracts this elapsed time to decide whether more than 30 seconds
            // passed in the background.
            EventTimer.lastTime = SystemClock.elapsedRealtime();

            Logger.warnWithTime("-->>> 记录暂停时间: ");
            long elapsedRealtime = SystemClock.elapsedRealtime();
            DeviceUtils.getProcessKv().encode("xn_key_pause_time", elapsedRealtime);

            timer.cancelTask(2);
            timer.cancelTask(0);

            //开启退出计时器
            timer.startExitTimer();

            //记录进入前台的日期是否为当天
            if (!ForegroundUtils.isForegroundToday()) {
                //首次进入前台 或者 跨天. 上报
                String today = DateUtils.getToday();
                // The daily check from onActivityResumed is repeated here, when the app goes to
                // the background.
                DeviceUtils.getProcessKv().encode("xn_key_foreground_date", today);
                DeviceUtils.reportForegroundShow();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
