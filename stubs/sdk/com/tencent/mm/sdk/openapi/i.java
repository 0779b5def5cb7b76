package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's factory (see README).
 */
public class i {
    public static d a(Context context, String appId) {
        return new d(context, appId);
    }
}
