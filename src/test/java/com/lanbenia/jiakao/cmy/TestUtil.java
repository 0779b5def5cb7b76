/*
 * waitFor idles the main looper and then checks the condition, so results posted by worker threads
 * are visible to it. Between tries it sleeps 10 ms, and it fails with an assertion once 10 seconds
 * have passed. Exceptions from the condition pass straight to the caller.
 */
package com.lanbenia.jiakao.cmy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, while the app's worker threads do their part.
 */
public class TestUtil {
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
