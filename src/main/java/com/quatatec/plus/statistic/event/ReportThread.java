/*
 * Background HandlerThread that owns the ReportHandler. send starts the thread on first use and
 * creates the handler once the looper exists. It then queues a message whose obj is the virtual
 * URL and whose what is the send mode, delayed when asked. mergeParams is a static helper that the
 * handler uses to fold common extra parameters into each event's extra map.
 */
package com.quatatec.plus.statistic.event;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.quatatec.plus.statistic.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部专用
 */
public final class ReportThread extends HandlerThread {

    /**
     * Created lazily in send; ReportHandler reads it to remove duplicate pending messages.
     */
    public Handler handler;

    public ReportThread(String name) {
        super(name);
    }

    /**
     * The event's own values win: for example, extra {a:1,b:2} with event map {a:9} gives
     * {a:9,b:2}. A non-null map is changed in place and returned, and null yields a new object.
     */
    public static JSONObject mergeParams(HashMap<String, Object> extraParameters, JSONObject extraEventMap) {
        JSONObject tempExtraEventMap = extraEventMap;
        if (extraEventMap == null) {
            tempExtraEventMap = new JSONObject();
        }
        if (extraParameters != null && extraParameters.size() > 0) {
            try {
                Set<String> keys = extraParameters.keySet();
                if (keys != null && keys.size() > 0) {
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Null or empty keys are skipped.
                        if (!TextUtils.isEmpty(key)) {
                            try {
                                if (!tempExtraEventMap.has(key)) {
                                    tempExtraEventMap.put(key, extraParameters.get(key));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
        return tempExtraEventMap;
    }

    public final void send(String virtualUrl, int what, int delayMillis) {
        if (TextUtils.isEmpty(virtualUrl)) {
            return;
        }
        // The thread is started on first send so that its looper exists.
        if (!isAlive()) {
            start();
        }
        // HandlerThread.getLooper waits until the started thread has prepared its looper, and it
        // returns null if the thread is not alive.
        if (handler == null && getLooper() != null) {
            handler = new ReportHandler(this, this.getLooper());
        }
        if (handler == null) {
            return;
        }

        Message message = Message.obtain();
        message.what = what;
        message.obj = virtualUrl;
        // A delay of zero or less sends at once; EventReporter passes 0 and retries pass 3000.
        if (delayMillis <= 0) {
            handler.sendMessage(message);
        } else {
            handler.sendMessageDelayed(message, delayMillis);
        }
    }
}
