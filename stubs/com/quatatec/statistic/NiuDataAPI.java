/*
 * Stand-in for the older statistics library beside this SDK, which is not served. init keeps the
 * configuration and a device UUID, made once, in the SharedPreferences NIU_DATA_PROVIDER under UUID
 * (where info.DeviceInfo.getUuid reads the old uuid); setIMEI keeps the IMEI there under IMEI.
 */
package com.quatatec.statistic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class NiuDataAPI {

    private static Configuration configuration;
    private static SharedPreferences preferences;

    public static void init(Context context, Configuration config) {
        configuration = config;
        preferences = context.getSharedPreferences("NIU_DATA_PROVIDER", Context.MODE_PRIVATE);
        if (!preferences.contains("UUID")) {
            preferences.edit().putString("UUID", UUID.randomUUID().toString()).commit();
        }
    }

    public static void setIMEI(String imei) {
        preferences.edit().putString("IMEI", imei).commit();
    }
}
