/*
 * Saves each tracked event to the local database under its virtual URL. When a UUID exists and the
 * SDK configuration reports enabled, it then asks the shared ReportThread to send that URL's
 * stored events. The singleton creates one ReportThread lazily, so all reports go through a single
 * background looper. An event is stored even when sending is skipped, so a later send for the same
 * URL picks it up.
 */
package com.quatatec.plus.statistic.event;

import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.util.Logger;

/**
 * 内部调用接口
 */
public final class EventReporter {
    public ReportThread reportThread;
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    public static volatile EventReporter instance;

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent callers share one thread; the thread is not started here,
     * because ReportThread.send starts it on first use.
     */
    public final synchronized ReportThread getReportThread() {
        if (reportThread == null) {
            reportThread = new ReportThread("xnPlusHandlerThread");
        }
        return reportThread;
    }

    /**
     * 将埋点插入数据库，等待发送
     *
     * @param event 埋点
     */
    public void report(boolean forceReport, String virtualUrl, XNEventBean event) {
        // A null event or an empty event code is rejected before anything is stored.
        if (event == null || TextUtils.isEmpty(event.getEvent_code())) {
            Logger.error("新增一个埋点，但埋点数据为空！");
            return;
        }
        if (TextUtils.isEmpty(virtualUrl)) {
            Logger.error("新增一个埋点，但virtualUrl地址为空！");
            return;
        }
        // The JSON snapshot stored here is what ReportHandler later parses back as the event body.
        XNDBEventBean bean = new XNDBEventBean(virtualUrl, event.getEvent_type(), event.getEvent_code(), event.toJsonString());
        try {
            // An insert failure is only printed and the method still asks for a send, which may
            // find older rows for the same URL.
            XNDBEventDatabase.getInstance().getXNEventsDao().insert(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("新增一个埋点，插入数据库！virtualUrl=" + virtualUrl + "+++bean:" + event.toJsonString());
        // Without a UUID the row stays in the database until a later send for this URL.
        if (TextUtils.isEmpty(DeviceInfo.Holder.instance.getUuidFromFile())) {
            Logger.error("新增一个埋点，但uuid为空！因此本次不进行上报，只插入本地数据库！");
            return;
        }
        if (!DeviceInfoManager.getInstance().getDeviceInfo().enabled) {
            Logger.error("新增一个埋点，但牛数sdk初始化init未完成,不上报数据！");
            return;
        }
        //判断是否需要立刻上报
        boolean should = DeviceUtils.isImmediateEvent(forceReport, event);
        // The code becomes the message's what: 1 makes ReportHandler send at any row count, while
        // 0 waits until 30 rows are stored.
        int code = should ? 1 : 0;
        com.quatatec.plus.statistic.core.DeviceInfo config = DeviceInfoManager.getInstance().getDeviceInfo();
        boolean enabled;
        if (config != null) {
            enabled = config.enabled;
        } else {
            enabled = false;
        }
        if (!enabled) {
            Logger.error("牛数sdk初始化init未完成,不发送数据");
            return;
        }
        //判断当前Handler是否有绑定的Thread对象，有则进行发送，没有则重新开启

        getReportThread().send(virtualUrl, code, 0);
    }

}
