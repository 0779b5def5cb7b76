/*
 * Wraps TTAdSdk start-up. init builds a config and starts the SDK once, guarded by a static flag,
 * and getAdManager hands out the SDK's manager only after that.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkHelper {

    private static boolean initialized;

    /**
     * Throws a RuntimeException unless init has run first, so init must come before any ad
     * request.
     */
    public static TTAdManager getAdManager() {
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        initSdk(context);
    }

    private static void initSdk(Context context) {
        // Later calls are ignored once the flag is set, so the config is built and the SDK started
        // only on the first call.
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            initialized = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        // app_id is read through RemoteConfig, with the literal shown as the fallback.
        return new TTAdConfig.Builder()
                .appId(RemoteConfig.getString(context, "app_id", "YOUR_APP_ID"))
                .appName("APP测试媒体")
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false)
                .build();
    }

}
