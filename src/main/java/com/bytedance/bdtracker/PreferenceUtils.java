/*
 * Reads and writes int and boolean values in the private "smart_pref" preferences file. Every call
 * goes through the application context, so any Activity or Service context gives the same store.
 * Writes use commit, which saves synchronously and returns whether the write succeeded, so callers
 * on the UI thread block for the disk write.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    public static int getInt(Context context, String key, int defVal) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "smart_pref", Context.MODE_PRIVATE);
        return preferences.getInt(key, defVal);
    }

    public static boolean putInt(Context context, String key, int val) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(
                "smart_pref", Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                "smart_pref", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defVal);
    }

    public static boolean putBoolean(Context context, String key, boolean val) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(
                "smart_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        return editor.commit();
    }
}
