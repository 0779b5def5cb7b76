/*
 * Installs a recommended app's APK when a broadcast carries its CpaItem as raw Parcel bytes. The
 * file path is rebuilt from the item's download URL, the same way it was chosen for the download.
 */
package com.lanbenia.jiakao.cmy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.bytedance.bdtracker.AppUtils;
import com.bytedance.bdtracker.CpaItem;

/**
 * Told by DownloadService when a recommended app's download is finished: installs its APK.
 */
public class CpaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] data = intent.getByteArrayExtra("extra_cpa_data");
        if (data == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        // unmarshall leaves the read position at the end, so it is reset before reading.
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        CpaItem item = new CpaItem();
        // readFrom reads in writeTo's order, so the sender must have used writeTo.
        item.readFrom(parcel);
        parcel.recycle();
        AppUtils.installApk(context, item.getDownloadEntry().path);
    }
}
