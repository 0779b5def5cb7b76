/*
 * Loads question ids through QidLoadThread for a given table name and question cid, which come
 * from the launching Intent via PracticeLoader.create. The lifecycle matches the other loaders:
 * onStart clears the cancel flag and starts at most one thread. onStop sets the flag the thread
 * polls. A status-0 result is passed to the listener unchanged.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import java.util.ArrayList;

public class TablePracticeLoader extends PracticeLoader {

    private boolean cancelled = false;

    private QidLoadThread loader;
    private final String tableName;
    private final int questionCid;

    public TablePracticeLoader(Context context, LoadCallback listener, String tableName, int questionCid) {
        super(context, listener);
        this.tableName = tableName;
        this.questionCid = questionCid;
    }

    @Override
    public void onStart() {
        super.onStart();
        cancelled = false;
        startLoading();
    }

    @Override
    public void onStop() {
        cancelled = true;
        super.onStop();
    }

    private void startLoading() {
        // Guards against starting a second thread while one is still running; the field is reset
        // in onResult.
        if (loader != null) {
            return;
        }
        loader = new QidLoadThread(context, new QidLoadThread.QidLoadListener() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(int status, ArrayList<QidItem> items) {
                loader = null;
                if (status == 0) {
                    listener.onQuestionsLoaded(items);
                }
            }
        }, true, questionCid, tableName);
        loader.start();
    }

    public String getTableName() {
        return tableName;
    }
}
