/*
 * Builds one statistics event as a JSONObject. The constructor stamps the time, type, code and a
 * fixed page_type; the typed putters and the generic put then add fields, and toJsonString
 * serializes the result. putExtra_Event_Map splits a caller's map: keys that isExtraEvent treats
 * as known go to the top level, and all others are nested under "extra_event_map". put drops a
 * null key or value instead of storing it.
 */
package com.quatatec.plus.statistic.bean;

import android.text.TextUtils;

import com.quatatec.plus.statistic.util.DateUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class XNEventBean { // 统计业务 单个事件bean
    /**
     * Created lazily by getJsonObject, so every read and write goes through that method. The
     * constructor's puts already create it.
     */
    public JSONObject jsonObject = null;

    public XNEventBean(final String event_type, final String event_code) {
        // The time is taken when the bean is built, not when it is serialized or sent.
        put("ts", DateUtils.formatTime(System.currentTimeMillis()));
        put("event_type", event_type);
        put("event_code", event_code);
        // page_type is "android" unless a later put with the same key overwrites it.
        put("page_type", "android");
    }

    private JSONObject getJsonObject() {
        if (jsonObject == null) jsonObject = new JSONObject();
        return jsonObject;
    }

    public String get(final String key) {
        // optString returns an empty string, not null, when the key is absent.
        return getJsonObject().optString(key);
    }

    public String getEvent_code() {
        return get("event_code");
    }

    public String getEvent_type() {
        return get("event_type");
    }

    /**
     * The listed known keys return false, and any other key returns true, meaning it belongs in
     * extra_event_map.
     */
    public boolean isExtraEvent(final String key) {
        boolean isExtra = false;
        // A null key throws NullPointerException in a string switch. putExtra_Event_Map skips null
        // and empty keys before calling here.
        switch (key) {
            case "event_name":
            case "page_id":
            case "permission":
            case "permission_result":
            case "page_title":
            case "source_page_id": // 启动页面id/ 来源页面id
            case "element_position": // 元素位置
            case "element_content": // 元素名称/内容
            case "element_type": // 元素类型
            case "ad_position": // 广告位
            case "ad_id": // 广告id
            case "ad_name": // 广告名称
            case "ad_type": // 广告类型
            case "ad_session_id": // 广告会话id
            case "ad_tittle": // 广告标题
            case "ad_content_type":// 广告内容类型
            case "ad_agency": // 广告代理商类型
            case "ad_click_type":
            case "ad_rank":
            case "browse_time": // 浏览时长
            case "request_result": // 请求结果
            case "app_duration": // 应用时长
            case "alive_duration_hour": // 存活时长
            case "module_id": // 模块名称
            case "ad_request_type": // 广告请求类型
            case "ad_request_duration": // 广告请求时长
            case "loading_time": // 加载时间
            case "gold_number": // 金币数量
            case "request_time": // 请求耗时
            case "url": // 链接
                isExtra = false;
                break;
            /********************以下是额外数据 start *********************/
            default:
                isExtra = true;
                break;
            /********************以下是额外数据 end*********************/
        }
        return isExtra;
    }

    public void put(final String key, final Object value) {
        // A null key or value is skipped silently. A JSONException, such as one for a NaN or
        // infinite number, is printed and swallowed, so the field is simply left out.
        if (key != null && value != null) {
            try {
                getJsonObject().put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry goes through put(key, value), so null entries are dropped. A null or empty map
     * adds nothing.
     */
    public void put(final HashMap<String, Object> map) {
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                put(key, map.get(key));
            }
        }
    }

    // 事件名称
    public void putEvent_name(final String event_name) {
        put("event_name", event_name);
    }

    // 页面id / 事件id
    public void putPage_id(String page_id) {
        put("page_id", page_id);
    }

    // 启动页面id/ 来源页面id
    public void putSource_page_id(String source_page_id) {
        put("source_page_id", source_page_id);
    }

    // 浏览时长
    public void putBrowse_time(long browse_time) {
        put("browse_time", browse_time);
    }

    // 应用时长
    public void putApp_duration(long app_duration) {
        put("app_duration", app_duration);
    }

    // 存活时长
    public void putAlive_duration_hour(long alive_duration_hour) {
        put("alive_duration_hour", alive_duration_hour);
    }

    // 模块名称
    public void putModule_name(String module_id) {
        put("module_id", module_id);
    }

    // 加载时间
    public void putLoading_time(long loading_time) {
        put("loading_time", loading_time);
    }

    public void putExtra_Event_Map(final HashMap<String, Object> extraMap) {
        // A new object is built on every call, so a second call replaces the earlier
        // extra_event_map rather than merging with it.
        final JSONObject jsonObject = new JSONObject();
        if (extraMap != null && extraMap.size() > 0) {
            for (String key : extraMap.keySet()) {
                if (TextUtils.isEmpty(key)) continue;
                try {
                    // For example, {"page_id": "p1", "color": "red"} puts page_id at the top level
                    // and produces extra_event_map {"color": "red"}.
                    if (isExtraEvent(key)) {
                        jsonObject.put(key, extraMap.get(key));
                    } else {
                        put(key, extraMap.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Written even when the map is null or empty; in that case it is an empty object.
        put("extra_event_map", jsonObject);
    }

    public String toJsonString() {
        return getJsonObject().toString();
    }
}
