/*
 * Holds the uuid and local device id that a uuid request returns.
 */
package com.quatatec.plus.statistic.bean;

/**
 * uuid 请求结果
 */
public final class XNUuidBean {
    public String uuid;
    public String local_device_id;

    public String getUuid() {
        return uuid;
    }

    public String getLocalDeviceId() {
        return local_device_id;
    }
}
