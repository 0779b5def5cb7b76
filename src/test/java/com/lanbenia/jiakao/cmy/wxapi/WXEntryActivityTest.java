package com.lanbenia.jiakao.cmy.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The analytics event that the entry records for a response code; it closes either way. */
    private String eventFor(int code) {
        // Cleared first because the test calls this four times; without it, get(0) would keep
        // returning the first call's event.
        ShadowLog.clear();
        // The share response goes out as WeChat sends it: through the SDK's channel, with WeChat's
        // token.
        SendMessageToWX.Resp response = new SendMessageToWX.Resp();
        response.errCode = code;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = extras;
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records the intent that send started instead of launching it, so the intent
        // is taken back here and given to the activity under test.
        Intent intent = shadowOf(app).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
        return events.isEmpty() ? null : events.get(0).msg;
    }

    @Test
    public void aShareResponseIsRecordedAndTheEntryCloses() {
        assertEquals("event weixin_share_succeed", eventFor(0));
        assertEquals("event weixin_share_denied", eventFor(-4));
        assertEquals("event weixin_share_canceled", eventFor(-2));
        // A code with no matching event logs nothing, so this gives null; eventFor still asserts
        // that the entry closed.
        assertNull(eventFor(-5));
    }
}
