/*
 * Mutable holder of per-device reporting fields; enabled starts false, and the network listeners
 * overwrite networkType as connectivity changes.
 */
package com.quatatec.plus.statistic.core;

import java.util.List;

public final class DeviceInfo {

    public String androidId;
    public String appKey;
    public String appId;
    public String channel;
    public String networkType;  //网络类型
    public List<Class> excludedClasses;
    public String ua;
    public String userId;
    public String latitude;
    public String longitude;

    public boolean enabled = false;
}
