/*
 * Runs callbacks on the main thread after a delay in seconds. The delay is either one given by the
 * caller or the next entry of a fixed backoff list: 1, 3, 11, 36 and 120 seconds. A lazily created
 * shared instance owns a main-looper Handler. schedule takes delays from the front of the list,
 * and once the list is empty it calls release. release clears pending posts on that Handler and
 * drops the shared instance, so the next getInstance starts with a full list again.
 */
package com.quatatec.plus.statistic.device;

import android.os.Handler;
import android.os.Looper;

import com.quatatec.plus.statistic.util.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public final class DelayScheduler {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    public static volatile DelayScheduler instance;

    /**
     * Consumed from the front by schedule(-1) and refilled only by fillDelays, so its size is the
     * number of backoff steps left.
     */
    public List<Integer> delays = new LinkedList<>();
    public Handler handler = null;
    public WeakReference<Handler> handlerRef = null;

    public DelayScheduler() {
        this.handler = new Handler(Looper.getMainLooper());
        // The handler field keeps a strong reference, so this weak reference stays non-null for as
        // long as this object is alive.
        this.handlerRef = new WeakReference<Handler>(this.handler);
        fillDelays();
    }

    public static DelayScheduler getInstance() {

        if (instance == null) {
            synchronized (DelayScheduler.class) {
                if (instance == null) {
                    instance = new DelayScheduler();
                }
            }
        }

        return instance;
    }

    public interface Callback {
        void execute();
    }

    /**
     * After this, getInstance builds a new scheduler with a full backoff list, while callbacks
     * already posted through the old Handler are gone.
     */
    public void release() {
        if (this.handlerRef != null) {
            Handler handler = this.handlerRef.get();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        instance = null;
    }

    /**
     * delay 为 -1 时取下一个循环时间（秒）
     */
    public void schedule(final Callback callback, int delay) {
        if (handlerRef == null) {
            return;
        }
        final Handler handler = handlerRef.get();
        if (handler == null) {
            return;
        }
        // An empty list ends the cycle even when an explicit delay was passed, so after all five
        // backoff steps are used, any further schedule call only releases.
        if (delays == null || delays.size() <= 0) {
            Logger.warn("==> 循环完毕");
            release();
            return;
        }
        // -1 takes the next backoff entry. For example, the third such call waits 11 seconds and
        // the fifth waits 120.
        if (delay == -1) {
            try {
                delay = delays.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return;
            }
            Logger.warn("==> 循环时间：" + delay);
        } else {
            Logger.warn("==> 限流延迟时间：" + delay);
        }

        // The delay is in seconds and is multiplied by 1000 for postDelayed, so a delay of 36
        // posts after 36000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.warn("xyz == =>>> postDelayed");
                if (callback != null) {
                    callback.execute();
                }
            }
        }, delay * 1000);

    }

    public void fillDelays() {
        if (delays == null) {
            return;
        }
        delays.clear();
        delays.add(1);
        delays.add(3);
        delays.add(11);
        delays.add(36);
        delays.add(120);
    }

}
