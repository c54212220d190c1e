/*
 * Holds the preference key that records whether the app has launched before.
 */
package com.telrolin.gplay.doomsdayrider.plugin;

public final class Contants {

    /**
     * 是否首次启动
     */
    public static final String IS_FIRST_START = "is_first_start";
}
