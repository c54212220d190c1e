/*
 * Lazily created single holder of the callbacks that add shared parameters to events before they
 * are sent.
 */
package com.quatatec.plus.statistic.registry;

import com.quatatec.plus.statistic.observer.AddParametersCallBack;

import java.util.List;

/**
 * 公共参数拦截器列表
 */
public final class AddParametersRegistry {

    public static volatile AddParametersRegistry instance;

    /**
     * This class has no initializer for the list, so it stays null until other code assigns one.
     */
    public List<AddParametersCallBack> callBacks;

    public static AddParametersRegistry getInstance() {
        if (instance == null) {
            synchronized (AddParametersRegistry.class) {
                if (instance == null) {
                    instance = new AddParametersRegistry();
                }
            }
        }
        return instance;
    }
}
