/*
 * Contract for event reporting, with one method per kind of event; most take a map of extra keys.
 * Start and end calls form pairs keyed by an id, a page for onViewPageStart and onViewPageEnd and
 * a module for onMonitorStart and onMonitorEnd. The end call reports the time since the matching
 * start, as EventApiTest checks with browse_time and loading_time.
 */
package com.quatatec.plus.statistic.plus;

import com.quatatec.plus.statistic.utils.XNPermissionType;

import java.util.HashMap;

/**
 * 统计事件接口
 */
public interface IXNPlus {

    void onAdRequest(HashMap<String, Object> event);

    void onAdRequestResult(HashMap<String, Object> event);

    void onAdBusiness(String event_name, String event_code, String business_type, HashMap<String, Object> event);

    void onAdShow(HashMap<String, Object> event);

    void onAdClick(HashMap<String, Object> event);

    void onSlide(String event_code, HashMap<String, Object> event);

    void onRealTime(String event_code, HashMap<String, Object> event);

    void onClick(String event_code, HashMap<String, Object> event);

    void onShow(String event_code, HashMap<String, Object> event);

    /**
     * onGrand has three forms: a permission type with a result and extra keys, the same without
     * keys, and a map that already holds the permission keys.
     */
    void onGrand(XNPermissionType permissionType, boolean isSuccess, HashMap<String, Object> event);

    void onGrand(XNPermissionType permissionType, boolean isSuccess);

    void onGrand(HashMap<String, Object> event);

    void onViewPageStart(String pageId);

    void onViewPageEnd(String pageId, String sourcePageId, HashMap<String, Object> event);

    void onMonitorStart(String module_name);

    void onMonitorEnd(String module_name, HashMap<String, Object> event);

    void onLogin(HashMap<String, Object> event);

    void onRegister(HashMap<String, Object> event);

    void onPaySuccess(float amount, HashMap<String, Object> event);

    void onCustom(String event_code, HashMap<String, Object> event);
}
