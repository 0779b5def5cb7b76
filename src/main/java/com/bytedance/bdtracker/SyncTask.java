/*
 * Base for periodic background jobs: subclasses supply the attempt, deadline and retry intervals,
 * and getWaitTime runs one attempt when due and returns the delay until it should be called again.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import org.json.JSONException;

abstract class SyncTask {

    SyncTask(Context applicationContext) {
        context = applicationContext;
    }

    abstract long[] getRetryIntervals();

    abstract String getTag();

    abstract long getDeadline();

    abstract boolean needsNetwork();

    abstract boolean trySync() throws JSONException;

    /**
     * Returns the delay in milliseconds until the next attempt.
     */
    final long getWaitTime() {
        // A missing required network returns a fixed minute without counting a retry.
        final boolean requiredReady = !needsNetwork() || NetworkUtils.isNetworkAvailable(context);
        if (!requiredReady) {
            return 60000L;
        }

        long deadline = getDeadline();
        long now = System.currentTimeMillis();
        // A deadline more than a second ahead means the last sync still holds, so the remaining
        // time is returned without syncing.
        if (deadline > now + 1000) {
            return deadline - now;
        }

        boolean worked;
        try {
            worked = trySync();
        } catch (Exception e) {
            Logger.error(e);
            worked = false;
        }

        long interval;
        if (worked) {
            interval = getDeadline() - System.currentTimeMillis();
            retryIndex = 0;
        } else {
            long[] intervals = getRetryIntervals();
            // Failures cycle through the intervals: with three entries, the fourth consecutive
            // failure reuses the first; a success resets the index.
            interval = intervals[retryIndex++ % intervals.length];
        }

        Logger.debug(getTag() + " worked:" + worked + " " + interval);
        return interval;
    }

    final Context context;
    private int retryIndex = 0;
    boolean dirty;
}
