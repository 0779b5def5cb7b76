package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the WeChat SDK's API object (see README). a(Intent, e) turns a response that the
 * intent carries in its extras into a b and hands it to the handler.
 */
public class d {
    /** The extra holding a response's error code. */
    public static final String EXTRA_ERROR_CODE = "wx_resp_error_code";

    private final String appId;
    private String registeredAppId;

    d(Context context, String appId) {
        this.appId = appId;
    }

    /** Registers the app id; true when it is the one the object was made for. */
    public boolean a(String appId) {
        registeredAppId = appId;
        return appId != null && appId.equals(this.appId);
    }

    /** Returns false when the intent carries no response or the app is not registered. */
    public boolean a(Intent intent, e handler) {
        if (registeredAppId == null || intent == null || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            return false;
        }
        b response = new b();
        response.a = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        handler.a(response);
        return true;
    }
}
