/*
 * Provides JSON helpers: a lenient org.json parse, and a Gson decode through one shared Gson
 * instance.
 */
package com.quatatec.plus.statistic.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    public static final Gson gson = new Gson();

    /**
     * 解析失败时返回空对象，不抛异常
     */
    public static JSONObject toJsonObject(String json) {
        // A JSONException or NullPointerException during the parse gives an empty JSONObject, so
        // callers always get an object back.
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
