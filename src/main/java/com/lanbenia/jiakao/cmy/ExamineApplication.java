/*
 * Starts the ad SDK helper once per process, before any activity runs.
 */
package com.lanbenia.jiakao.cmy;

import android.app.Application;

import com.bytedance.bdtracker.AdSdkHelper;

public class ExamineApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // IndexActivity's splash asks AdSdkHelper for its manager, which needs this first.
        AdSdkHelper.init(this);
    }
}
