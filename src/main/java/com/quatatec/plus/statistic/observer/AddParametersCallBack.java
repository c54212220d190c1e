/*
 * Hook that receives an event's parameter map so it can add shared keys.
 */
package com.quatatec.plus.statistic.observer;

import java.util.HashMap;

/**
 * 上报前添加公共参数
 */
public interface AddParametersCallBack {
    void onAddEventParameters(HashMap<String, Object> parameters);
}
