package com.vellatra.browser.base;

import android.content.Context;
import android.provider.Settings;

public class Constants {

    /**
     * The device's ANDROID_ID, sent as the user id of a feedback.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
