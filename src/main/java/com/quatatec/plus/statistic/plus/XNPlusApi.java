/*
 * Base implementation of the IXNPlus reporting calls, with every method final so subclasses
 * inherit them unchanged. The identity getters read the shared info.DeviceInfo holder and turn any
 * exception into an empty string. The event methods check their inputs, build an XNEventBean from
 * a category and an event code, and attach the caller's map. Each then lets DeviceUtils pick the
 * report type for that bean and hands it to the EventReporter singleton. Page and monitor timing
 * each use a start call and an end call that share TimeTracker entries, so an end call reports a
 * nonzero duration only after its matching start.
 */
package com.quatatec.plus.statistic.plus;

import android.text.TextUtils;

import com.quatatec.plus.statistic.bean.XNEventBean;
import com.quatatec.plus.statistic.bean.XNUrlBean;
import com.quatatec.plus.statistic.device.DeviceUtils;
import com.quatatec.plus.statistic.event.EventReporter;
import com.quatatec.plus.statistic.info.DeviceInfo;
import com.quatatec.plus.statistic.core.DeviceInfoManager;
import com.quatatec.plus.statistic.timing.TimeTracker;
import com.quatatec.plus.statistic.util.Logger;
import com.quatatec.plus.statistic.utils.XNPermissionType;

import java.util.HashMap;

public abstract class XNPlusApi implements IXNPlus {
    public XNUrlBean mXNUrlBean;

    /**
     * 获取 uuid
     */
    public final String getUuid() {
        // Any exception from the holder lookup is swallowed, so callers get "" instead of a
        // failure; every identity getter below follows the same pattern.
        try {
            return DeviceInfo.Holder.instance.getUuidFromFile();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取 老的uuid
     */
    public final String getOldUuid() {
        // Unlike getUuid, which calls getUuidFromFile, this returns the holder's getUuid result.
        try {
            return DeviceInfo.Holder.instance.getUuid();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取deviceId，为空时生成
     */
    public final String getXNDeviceId() {
        try {
            DeviceInfo identity = DeviceInfo.Holder.instance;
            // The id is generated once and stored on the shared holder, so later calls, and any
            // other reader of xnDeviceId, see the same value while the field stays non-empty.
            if (TextUtils.isEmpty(identity.xnDeviceId)) {
                identity.xnDeviceId = DeviceUtils.generateXNDeviceId();
            }
            return identity.xnDeviceId;
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * 获取 gaid
     */
    public final String getGaid() {
        try {
            return DeviceInfo.Holder.instance.gaid;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取老的uuid（内部）
     */
    public final String getOldUuidInner() {
        // The value comes from the holder's getDeviceId, not from either uuid getter.
        try {
            return DeviceInfo.Holder.instance.getDeviceId();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A null or empty map is dropped silently, so an ad request is reported only when it carries
     * at least one attribute; onAdRequestResult, onAdShow and onAdClick apply the same rule under
     * the "advert" category with their own codes.
     */
    @Override
    public final void onAdRequest(HashMap<String, Object> event) {
        if (event == null) {
            return;
        }
        if (event.size() <= 0) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("advert", "ad_request");
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onAdRequestResult(HashMap<String, Object> event) {
        if (event == null) {
            return;
        }
        if (event.size() <= 0) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("advert", "ad_request_result");
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }


    /**
     * Here the caller supplies both the category and the code, and business_type is stored through
     * putEvent_name. This is the only method in the class that passes true as the first report
     * argument. Name and code must be non-empty, but the map is not checked.
     */
    @Override
    public final void onAdBusiness(String event_name, String event_code, String business_type, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(event_name) || TextUtils.isEmpty(event_code)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean(event_name, event_code);
        eventBean.putEvent_name(business_type);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(true, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onAdShow(HashMap<String, Object> event) {
        if (event == null) {
            return;
        }
        if (event.size() <= 0) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("advert", "ad_show");
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onAdClick(HashMap<String, Object> event) {
        if (event == null) {
            return;
        }
        if (event.size() <= 0) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("advert", "ad_click");
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }


    /**
     * Only the event code is required; a null map is passed straight to the bean, as in onClick,
     * onShow and onCustom.
     */
    @Override
    public final void onSlide(String event_code, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(event_code)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("slide", event_code);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onRealTime(String event_code, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(event_code)) {
            return;
        }
        // A null map becomes an empty one before it reaches the bean; the slide, click and show
        // methods skip this step.
        if (event == null) {
            event = new HashMap<>();
        }
        XNEventBean eventBean = new XNEventBean("real_time", event_code);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onClick(String event_code, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(event_code)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("click", event_code);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onShow(String event_code, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(event_code)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("show", event_code);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    /**
     * The three permission keys are written into the caller's own map, so that map still holds
     * them after the call. For example, isSuccess true stores "1" under permission_result and
     * false stores "0". The filled map then goes through onGrand(HashMap), which refreshes the
     * network type and sends the "grant"/"app_grant" event.
     */
    @Override
    public final void onGrand(XNPermissionType permissionType, boolean isSuccess, HashMap<String, Object> event) {
        if (event == null) {
            event = new HashMap<>();
        }
        event.put("permission", permissionType.getPermissionsType());
        event.put("permission_result", isSuccess ? "1" : "0");
        event.put("permission_description", permissionType.getPermissionsDescription());
        onGrand(event);
    }


    /**
     * A fresh map on each call keeps permission keys from carrying over between calls.
     */
    @Override
    public final void onGrand(XNPermissionType permissionType, boolean isSuccess) {
        onGrand(permissionType, isSuccess, new HashMap<String, Object>());
    }

    /**
     * An empty id is ignored inside TimeTracker, and a second start for the same id overwrites the
     * first.
     */
    @Override
    public final void onViewPageStart(String pageId) {
        TimeTracker.startTiming(pageId);
    }

    @Override
    public final void onViewPageEnd(String pageId, String sourcePageId, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        // Nothing is sent for an empty pageId. stopTiming removes the start entry, so the browse
        // time is 0 when there was no earlier onViewPageStart or when the same page is ended
        // twice.
        XNEventBean eventBean = new XNEventBean("viewpage", "page_end");
        eventBean.putPage_id(pageId);
        eventBean.putSource_page_id(sourcePageId);
        eventBean.putBrowse_time(TimeTracker.stopTiming(pageId));
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onMonitorStart(String module_name) {
        if (TextUtils.isEmpty(module_name)) {
            return;
        }
        // The "monitor" prefix keeps module keys apart from page ids in the shared TimeTracker
        // map; for example, module "home" is keyed "monitorhome", and onMonitorEnd must build the
        // same key.
        TimeTracker.startTiming("monitor" + module_name);
    }

    @Override
    public final void onMonitorEnd(String module_name, HashMap<String, Object> event) {
        if (TextUtils.isEmpty(module_name)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("monitor", "monitor_end");
        eventBean.putModule_name(module_name);
        eventBean.putLoading_time(TimeTracker.stopTiming("monitor" + module_name));
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }


    /**
     * Login and register require no input; the map goes to the bean as given, and a fixed event
     * name is set afterwards.
     */
    @Override
    public final void onLogin(HashMap<String, Object> event) {
        XNEventBean eventBean = new XNEventBean("custom", "login");
        eventBean.putExtra_Event_Map(event);
        eventBean.putEvent_name("登录");
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onRegister(HashMap<String, Object> event) {
        XNEventBean eventBean = new XNEventBean("custom", "register");
        eventBean.putExtra_Event_Map(event);
        eventBean.putEvent_name("注册");
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onPaySuccess(float amount, HashMap<String, Object> event) {
        // The amount is written into the caller's map under pay_success_amount as a boxed float,
        // replacing any earlier value under that key.
        if (event == null) {
            event = new HashMap<>();
        }
        event.put("pay_success_amount", amount);
        XNEventBean eventBean = new XNEventBean("custom", "pay_success");
        eventBean.putExtra_Event_Map(event);
        eventBean.putEvent_name("支付成功");
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onGrand(HashMap<String, Object> event) {
        // If phone permission is now held, the network type is read again and written onto the
        // core DeviceInfo kept by DeviceInfoManager. A null DeviceInfo skips only that update; the
        // grant event is still sent.
        if (DeviceUtils.hasPhonePermission()) {
            String network = DeviceUtils.getNetworkType(true);
            Logger.debug("读取手机phone授权之后 网络类型是" + network);
            com.quatatec.plus.statistic.core.DeviceInfo devInfo = DeviceInfoManager.getInstance().getDeviceInfo();
            if (devInfo != null) {
                devInfo.networkType = network;
            }
        }
        XNEventBean eventBean = new XNEventBean("grant", "app_grant");
        eventBean.putEvent_name("授权");
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }

    @Override
    public final void onCustom(String event_code, HashMap<String, Object> event) {
        // Any non-empty code is reported under "custom", the same category used by login, register
        // and pay success.
        if (TextUtils.isEmpty(event_code)) {
            return;
        }
        XNEventBean eventBean = new XNEventBean("custom", event_code);
        eventBean.putExtra_Event_Map(event);
        EventReporter.getInstance().report(false, DeviceUtils.getReportType(eventBean), eventBean);
    }
}
