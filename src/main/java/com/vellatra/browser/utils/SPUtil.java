package com.vellatra.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and cached values of the app, kept as strings in one preferences file.
 */
public class SPUtil {

    private static final String FILE_NAME = "browser_setting";

    public static String get(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Stores values[i] under keys[i], all in one commit.
     */
    public static void put(Context context, String[] keys, String[] values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }
}
