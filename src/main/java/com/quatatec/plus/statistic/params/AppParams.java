/*
 * Process-wide holder of app and SDK settings, as plain mutable fields that start unset or false.
 * Holder.instance is created when Holder is first used, and the class loader does that once.
 */
package com.quatatec.plus.statistic.params;

/**
 * App 与 SDK 设置
 */
public final class AppParams {

    public String packageName = null;
    public String versionName = null;
    public String versionCode = null;
    public boolean versionChanged = false;//版本是否升级
    public String oldVersionCode = null;
    public String oldVersionName = null;
    public String appId = null;
    public String productName = null;
    public String marketName = null;
    public boolean debug = false;

    /**
     * 静态内部类单例
     */
    public static class Holder {
        public static AppParams instance = new AppParams();
    }
}
