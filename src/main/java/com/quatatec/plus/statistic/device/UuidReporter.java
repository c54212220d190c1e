/*
 * Builds one custom fetch_uuid event with an empty extra map and hands it to EventReporter under
 * the report type that DeviceUtils picks for it. getInstance creates the single instance lazily
 * with double-checked locking on the class. The volatile field keeps another thread from seeing a
 * half-built object.
 */
package com.quatatec.plus.statistic.device;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.event.EventReporter;

import java.util.HashMap;

/**
 * 上报重新获取uuid事件
 */
public final class UuidReporter {

    public static volatile UuidReporter instance;

    public static UuidReporter getInstance() {
        if (instance == null) {
            synchronized (UuidReporter.class) {
                if (instance == null) {
                    instance = new UuidReporter();
                }
            }
        }
        return instance;
    }

    public void reportFetchUuid() {
        HashMap<String, Object> extraMap = new HashMap<>();
        XNEventBean eventBean = new XNEventBean("custom", "fetch_uuid");
        eventBean.putEvent_name("获取uuid");
        eventBean.putExtra_Event_Map(extraMap);
        String type = DeviceUtils.getReportType(eventBean);
        EventReporter.getInstance().report(false, type, eventBean);
    }
}
