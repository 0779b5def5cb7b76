package com.bytedance.bdtracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Loads all question ids through CategoryQidLoadThread and delivers a random sample of at most 100
 * of them. onStart clears the cancel flag and starts one load. onStop sets the flag, which the
 * thread polls through isCancelled. Only a result with status 0 reaches the listener.
 */
public class RandomPracticeLoader extends PracticeLoader {

    private CategoryQidLoadThread loader;
    private boolean cancelled = false;

    public RandomPracticeLoader(Context context, LoadCallback listener) {
        super(context, listener);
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
        // A load is already in flight; this stops repeated onStart calls from starting parallel
        // threads.
        if (loader != null) {
            return;
        }
        loader = new CategoryQidLoadThread(context, new CategoryQidLoadThread.CategoryQidLoadListener() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(int status, ArrayList<QidItem> items) {
                // Cleared before anything else so that a later onStart can start a fresh load,
                // including after a non-zero status.
                loader = null;
                if (status == 0) {
                    // Shuffle and take at most the first 100 questions
                    Collections.shuffle(items, new Random(System.nanoTime()));
                    ArrayList<QidItem> ret = new ArrayList<>();
                    // Bounded by both 100 and the list size: 250 loaded ids give 100, 40 give all
                    // 40 in shuffled order.
                    for (int i = 0; i < 100 && i < items.size(); i++) {
                        ret.add(items.get(i));
                    }
                    listener.onQuestionsLoaded(ret);
                }
            }
        }, true, -1);
        loader.start();
    }
}
