package com.lanbenia.jiakao.cmy.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.bdtracker.RemoteConfig;
import com.tencent.mm.sdk.openapi.b;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.i;
import com.umeng.a.a_2;

/**
 * 微信分享简单封装
 *
 */
public class WXEntryActivity extends Activity implements e{
	private d wxApi;
	private Context appContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Hidden throughout; the activity only exists to receive the response and closes in the
		// callback.
		setVisible(false);
		appContext = this.getApplicationContext();

		try {
			String key = RemoteConfig.getString(
					getApplicationContext(), "weixin_appid");
			// Fall back to the built-in app id when none is configured
			if (TextUtils.isEmpty(key))
				key = "YOUR_WEIXIN_APP_ID";

			wxApi = i.a(this, key);
			wxApi.a(key);
			// Hands the launching intent over with this activity as handler, so the callback below
			// receives it.
			wxApi.a(this.getIntent(), this);
		} catch (Exception ex) {
		}
    }
    

    @Override
    public final void a(b response) {
        switch (response.a) {
        case 0:
            a_2.a(appContext, "weixin_share_succeed");
            break;
        case -4:
        	a_2.a(appContext, "weixin_share_denied");
            break;
        case -2:
            a_2.a(appContext, "weixin_share_canceled");
            break;
        default:
            break;
        }
        // Runs for every code, including unlisted ones that record nothing.
        finish();
    }
}
