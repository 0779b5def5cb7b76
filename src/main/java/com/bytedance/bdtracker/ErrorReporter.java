/*
 * Logs a recovered exception as a warning with its stack trace under one tag; nothing is rethrown.
 */
package com.bytedance.bdtracker;

import android.util.Log;

/**
 * Reports errors that the app recovers from.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report(Exception e) {
        Log.w(TAG, "recovered from an error", e);
    }
}
