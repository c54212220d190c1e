/*
 * Single entry object for event calls. All behavior comes from XNPlusApi, and getInstance builds
 * the object lazily under a class lock.
 */
package com.quatatec.plus.statistic.plus;

/**
 * 统计事件入口
 */
public final class ProjectXNPlusAPI extends XNPlusApi {

    public static volatile ProjectXNPlusAPI instance;

    public static ProjectXNPlusAPI getInstance() {
        if (instance == null) {
            synchronized (ProjectXNPlusAPI.class) {
                if (instance == null) {
                    instance = new ProjectXNPlusAPI();
                }
            }
        }
        return instance;
    }
}
