/*
 * Receives WeChat callbacks in an invisible activity. onCreate builds and registers the API with a
 * remotely configured app id, then hands the launching intent to the SDK, which calls back onReq
 * or onResp on this activity. onResp records the share outcome as an analytics event and closes
 * the activity.
 */
package com.lanbenia.jiakao.cmy.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.bdtracker.RemoteConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 微信分享简单封装
 *
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxApi;
	/**
	 * Application context, set in onCreate, used by the analytics calls in onResp.
	 */
	private Context appContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Keeps the activity from showing while it only relays the SDK result.
		setVisible(false);
		appContext = this.getApplicationContext();

		try {
			String key = RemoteConfig.getString(
					getApplicationContext(), "weixin_appid");
			// Fall back to the built-in app id when none is configured
			if (TextUtils.isEmpty(key))
				key = "YOUR_WEIXIN_APP_ID";

			wxApi = WXAPIFactory.createWXAPI(this, key);
			wxApi.registerApp(key);
			wxApi.handleIntent(this.getIntent(), this);
		} catch (Exception ex) {
		}
    }
    

    // Only share responses come to this entry.
    @Override
    public void onReq(BaseReq request) {
    }

    @Override
    public final void onResp(BaseResp response) {
        // Only success, denial and cancel are recorded; any other code is ignored.
        switch (response.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            MobclickAgent.onEvent(appContext, "weixin_share_succeed");
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
        	MobclickAgent.onEvent(appContext, "weixin_share_denied");
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            MobclickAgent.onEvent(appContext, "weixin_share_canceled");
            break;
        default:
            break;
        }
        // Runs for every result code, so the hidden activity always ends after one response.
        finish();
    }
}
