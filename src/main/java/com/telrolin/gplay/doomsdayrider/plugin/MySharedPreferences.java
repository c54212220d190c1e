/*
 * Provides typed key-value storage for the game in one private SharedPreferences file.
 * SharedPreferencesUtil is a process-wide instance created lazily, so the Context given to the
 * first getInstance call decides which application owns the file, and later contexts are ignored.
 * saveData picks the typed put from the value's runtime class, and getData picks the typed get
 * from the default's runtime class. A key must therefore be read with a default of the type it was
 * saved as; for example, saveData("level", 3) followed by getData("level", 0) gives 3.
 */
package com.telrolin.gplay.doomsdayrider.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 游戏本地存储
 */
public final class MySharedPreferences {

    public static final String FILE_NAME = "doomsday_rider";

    public static final class SharedPreferencesUtil {

        public static volatile SharedPreferencesUtil instance;

        private final SharedPreferences preferences;

        /**
         * Keeps the application context, so the singleton never holds on to an Activity.
         */
        private SharedPreferencesUtil(Context context) {
            preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }

        public static SharedPreferencesUtil getInstance(Context context) {
            if (instance == null) {
                synchronized (SharedPreferencesUtil.class) {
                    if (instance == null) {
                        instance = new SharedPreferencesUtil(context);
                    }
                }
            }
            return instance;
        }

        /**
         * 按默认值的类型保存
         */
        public void saveData(String key, Object value) {
            SharedPreferences.Editor editor = preferences.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                // All other values, including Double and null, are saved as their String.valueOf
                // text, so null becomes the string "null" and 2.5 becomes "2.5".
                editor.putString(key, String.valueOf(value));
            }
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // getData right after this call already sees the value.
            editor.apply();
        }

        /**
         * 按默认值的类型读取
         */
        public Object getData(String key, Object defaultValue) {
            if (defaultValue instanceof Boolean) {
                return preferences.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return preferences.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Long) {
                return preferences.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof Float) {
                return preferences.getFloat(key, (Float) defaultValue);
            }
            // Any other default must be a String or null. A null default returns null when the key
            // is absent.
            return preferences.getString(key, (String) defaultValue);
        }
    }
}
