/*
 * Static getters and setters for int and boolean values in one preferences file named "settings";
 * each call opens that file by name through the given context.
 */
package com.lanrivel.gimbal.download;

import android.content.Context;
import android.content.SharedPreferences;

/** The camera settings, kept in the app's shared preferences. */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // following getInt already sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
