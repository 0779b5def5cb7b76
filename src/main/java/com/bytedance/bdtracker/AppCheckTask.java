/*
 * A sync task that, when the config status is non-zero and its JSON exists, builds a request for
 * the active URI and sends it, remembering success. Once synced its deadline is Long.MAX_VALUE, so
 * SyncTask.getWaitTime just returns a huge delay instead of retrying; until then failures use the
 * ac retry intervals.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import com.bytedance.embedapplog.AppLog;

import org.json.JSONObject;

final class AppCheckTask extends SyncTask {

    AppCheckTask(Context applicationContext, ConfigReader config) {
        super(applicationContext);
        this.config = config;
    }

    @Override
    final String getTag() {
        return "ac";
    }

    @Override
    final boolean needsNetwork() {
        return true;
    }

    @Override
    final boolean trySync() {
        if (config.getStatus() != 0) {
            final JSONObject milestone = config.getJson();
            if (milestone != null) {
                final JSONObject request = RequestBuilder.build(context, config.getJson(), ParamHelper.getConfig().getActiveUri(), AppLog.getIAppParam());
                // synced is never set back to false, so after one success later calls return true
                // even when the status is 0.
                synced = ParamHelper.sendRequest(request, milestone);
            } else {
                Logger.error((Throwable) null);
            }
        }
        return synced;
    }

    @Override
    final long[] getRetryIntervals() {
        return BackoffIntervals.acRetryIntervals;
    }

    @Override
    final long getDeadline() {
        return synced ? Long.MAX_VALUE : 0;
    }

    private final ConfigReader config;

    private boolean synced;
}
