/*
 * Unity activity that finishes setting up the statistics SDK after the Unity player is created;
 * preInit has already run in the Application's onCreate.
 */
package com.telrolin.gplay.doomsdayrider.plugin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.quatatec.plus.statistic.plus.XNPlusConfigApi;

public class CustomActivity extends UnityPlayerActivity {

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化XNPlus统计
        XNPlusConfigApi.getInstance().init();
    }

}
