/*
 * Chooses between the debug and the release upload address.
 */
package com.quatatec.plus.statistic.plus;

/**
 * 上报地址模式
 */
public enum XNPlusUploadMode {
    MODE_DEBUG,
    MODE_RELEASE
}
