/*
 * Selects a question-loading strategy from a launching Intent and exposes a common start/stop
 * lifecycle. create reads "extra_question_mode" (default 1) plus mode-specific extras and returns
 * the matching subclass. Callers then drive the loader with onStart and onStop, and results arrive
 * through LoadCallback. The base class is a no-op fallback for unknown modes: it never calls the
 * listener, so its callers receive no questions.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PracticeLoader {
    protected final Context context;
    protected final LoadCallback listener;

    public PracticeLoader(Context context, LoadCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    public static PracticeLoader create(Context context, LoadCallback listener, Intent intent) {
        final int mode = intent.getIntExtra("extra_question_mode", 1);
        switch (mode) {
            case 1:
                return new SequentialPracticeLoader(context, listener);
            case 2:
                return new ShuffledPracticeLoader(context, listener);
            case 3:
                // Modes 3, 4 and 7 share the "extra_question_cid" extra, which defaults to 0 when
                // absent.
                return new PracticeChapterTask(context, listener, intent.getIntExtra("extra_question_cid", 0));
            case 4:
                return new PracticeCategoryTask(context, listener, intent.getIntExtra("extra_question_cid", 0));
            case 5:
                return new RandomPracticeLoader(context, listener);
            case 6:
                return new ParcelListTask(context, listener, intent.getByteArrayExtra("extra_question_data"));
            case 7:
                return new TablePracticeLoader(context, listener,
                        intent.getStringExtra("extra_table_name"),
                        intent.getIntExtra("extra_question_cid", 0));
            default:
                return new PracticeLoader(context, listener);
        }
    }

    /**
     * Lifecycle hooks that subclasses override; the base implementations do nothing, so subclasses
     * may call super safely.
     */
    public void onStart() {
    }

    public void setOrderIndex(int orderIndex) {
    }

    public void onStop() {
    }

    /**
     * Default 0, so only subclasses that persist a position, such as SequentialPracticeLoader,
     * report anything else.
     */
    public int getOrderIndex() {
        return 0;
    }

    public interface LoadCallback {
        void onQuestionsLoaded(ArrayList<QidItem> list);
    }
}
