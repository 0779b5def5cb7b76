package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad SDK's manager (see README). Its loader has no ads: every splash request is
 * answered with onError on the main thread.
 */
public class TTAdManager {
    public static final int ERROR_NO_AD = 20001;

    private final TTAdConfig config;

    TTAdManager(TTAdConfig config) {
        this.config = config;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadSplashAd(final AdSlot adSlot, final SplashAdListener listener, int timeout) {
                Log.d("TTAdManager", "splash request " + adSlot.codeId + " for app " + config.appId);
                // The timeout is ignored and onError always follows; the ad SDK fetches an ad and
                // may call onSplashAdLoad or onTimeout instead.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_NO_AD, "no ad");
                    }
                });
            }
        };
    }
}
