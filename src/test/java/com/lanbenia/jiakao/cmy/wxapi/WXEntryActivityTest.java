package com.lanbenia.jiakao.cmy.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.sdk.openapi.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** The analytics event that the entry records for a response code; it closes either way. */
    private String eventFor(int code) {
        ShadowLog.clear();
        Intent intent = new Intent().putExtra(d.EXTRA_ERROR_CODE, code);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("a_2");
        return events.isEmpty() ? null : events.get(0).msg;
    }

    @Test
    public void aShareResponseIsRecordedAndTheEntryCloses() {
        assertEquals("event weixin_share_succeed", eventFor(0));
        assertEquals("event weixin_share_denied", eventFor(-4));
        assertEquals("event weixin_share_canceled", eventFor(-2));
        assertNull(eventFor(-5));
    }
}
