/*
 * Records page views from Android activity lifecycle callbacks: on resume it saves a record with
 * the activity's class name, start time and the previously paused page as referrer, and on pause
 * it saves a copy of that record carrying the elapsed time. All tracking state is in static fields
 * shared by every instance, so resume and pause must alternate for the two records to pair up. A
 * started-activity counter shows the picker when the first activity starts and hides it when the
 * count falls to zero after a page has been paused.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.embedapplog.IPicker;

import java.util.HashSet;

public final class ActivityPageTracker implements Application.ActivityLifecycleCallbacks {

    public ActivityPageTracker(IPicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        long time = System.currentTimeMillis();
        String name = activity.getClass().getName();

        // lastPage is set only in onActivityPaused and cleared when the last activity stops, so
        // here it holds the page paused just before this one, or null on the first resume.
        final String lastPage = ActivityPageTracker.lastPage;
        final PageRecord session = new PageRecord();

        String customRefer = "";
        if (!TextUtils.isEmpty(customRefer)) {
            session.pageName = name + ':';
        } else {
            session.pageName = name;
        }
        session.ts = time;
        // -1 marks the opening record; the paused copy carries the measured duration.
        session.duration = -1;
        session.referPage = lastPage == null ? "" : lastPage;
        RecordWriter.save(session);
        currentSession = session;

        // A hash still in the set belongs to an activity created but not yet resumed, so remove
        // succeeds and backFlag is 0; later resumes of the same activity find no entry and get 1.
        final boolean coldStart = !activityHashes.remove(activity.hashCode());
        session.backFlag = coldStart ? 1 : 0;

        // Only top-level activities update the tracked decor view and resumed activity, matching
        // the reset in onActivityPaused.
        if (!activity.isChild()) {
            try {
                decorViewHash = activity.getWindow().getDecorView().hashCode();
                resumedActivity = activity;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        PageRecord session = currentSession;
        if (session != null) {
            lastPage = session.pageName;
            pauseTime = System.currentTimeMillis();
            // ts moves to the pause time: resumed at 1000 and paused at 4500 gives duration 3500,
            // while a negative difference leaves duration as copied.
            PageRecord paused = (PageRecord) session.copy();
            paused.ts = pauseTime;
            long duration = pauseTime - session.ts;
            if (duration >= 0) {
                paused.duration = duration;
            } else {
                Logger.error((Throwable) null);
            }
            RecordWriter.save(paused);
            // Clearing it makes a second pause without a resume do nothing.
            currentSession = null;
            if (!activity.isChild()) {
                decorViewHash = -1;
                resumedActivity = null;
            }
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        activeCount++;
        if (activeCount == 1 && picker != null) {
            picker.show(true);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Stops are counted only once some page has been paused; before that activeCount is left
        // unchanged.
        String lastPage = ActivityPageTracker.lastPage;
        if (lastPage != null) {
            int activeCountTemp = activeCount - 1;
            if (activeCountTemp <= 0) {
                // With no started activity left, the referrer and timings reset so the next resume
                // has an empty referrer.
                ActivityPageTracker.lastPage = null;
                ActivityPageTracker.lastRefer = null;
                resumeTime = 0;
                pauseTime = 0;
                if (picker != null) {
                    picker.show(false);
                }
            }
            activeCount = activeCountTemp;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activityHashes.remove(activity.hashCode());
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityHashes.add(activity.hashCode());
    }

    /**
     * Hashes of created activities not yet resumed; destroy also removes the entry.
     */
    private static final HashSet<Integer> activityHashes = new HashSet<>(8);
    private static PageRecord currentSession;
    private static String lastPage;
    private static String lastRefer;
    private static Object resumedActivity;
    private static int decorViewHash = -1;
    private static long pauseTime;
    private static long resumeTime;
    private static int activeCount;

    private final IPicker picker;
}
