package com.bytedance.bdtracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's page tracker (see README): a starts a page, b ends it; both
 * are logged.
 */
public class adw {
    private static adw instance;

    public static synchronized adw a(Context context) {
        if (instance == null) {
            instance = new adw();
        }
        return instance;
    }

    public void a(String pageName) {
        Log.i("adw", "page start " + pageName);
    }

    public void b(String pageName) {
        Log.i("adw", "page end " + pageName);
    }
}
