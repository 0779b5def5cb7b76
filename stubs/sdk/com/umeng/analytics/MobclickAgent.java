package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's event call (see README): logs the event.
 */
public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        // Only logged here; Umeng's SDK records the event for upload.
        Log.i("MobclickAgent", "event " + eventId);
    }
}
