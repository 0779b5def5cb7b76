package com.bytedance.bdtracker;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's session calls (see README): a on pause, b on resume; both are
 * logged.
 */
public class aeq {
    public static void a(Activity activity) {
        Log.i("aeq", "pause " + activity.getClass().getSimpleName());
    }

    public static void b(Activity activity) {
        Log.i("aeq", "resume " + activity.getClass().getSimpleName());
    }
}
