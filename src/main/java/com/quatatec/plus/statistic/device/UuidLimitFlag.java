/*
 * A static flag that UuidFetchTask sets while the server limits uuid requests.
 */
package com.quatatec.plus.statistic.device;

public final class UuidLimitFlag {

    public static boolean limited = false;

    public static boolean setLimited(boolean flag) {
        limited = flag;
        return flag;
    }
}
