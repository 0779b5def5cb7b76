package com.umeng.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's event call (see README): logs the event.
 */
public class a_2 {
    public static void a(Context context, String eventId) {
        Log.i("a_2", "event " + eventId);
    }
}
