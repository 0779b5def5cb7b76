/*
 * Downloads a flat JSON object of settings and caches every entry as a string in the
 * "remote_config" preferences file. fetchRemoteConfig runs the download on a RemoteFetcher thread
 * and hops back to the UI thread through the activity before saving. The static getters read that
 * cache at any time, preferring a channel-prefixed key, and fall back to caller defaults when
 * nothing is stored.
 */
package com.bytedance.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanbenia.jiakao.cmy.AppConfig;

import java.util.Iterator;

import org.json.JSONObject;

public class RemoteConfig {

    private static final String TAG = "RemoteConfig";
    private Activity activity;
    private Context context;

    public RemoteConfig(Activity activity) {
        this.activity = activity;
        context = this.activity.getApplicationContext();
    }

    public void fetchRemoteConfig() {
        String url = String.format("%s/%s/%s/remote_config.txt", "http://settings.example",
                context.getPackageName(), AppConfig.CHANNEL);
        new RemoteFetcher(context, url, new RemoteFetcher.FetchCallback() {
            @Override
            public void onResult(final String config) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveConfig(config);
                    }
                });
            }
        }).start();
    }

    private void saveConfig(String config) {
        // An empty string is RemoteFetcher's failure signal, so a failed fetch leaves previously
        // cached values untouched.
        if (TextUtils.isEmpty(config)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                "remote_config", Context.MODE_PRIVATE).edit();
        // Entries are written one by one and old keys are never removed. If parsing fails partway,
        // the entries already put are still committed by the commit below.
        try {
            JSONObject json = new JSONObject(config);
            final Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = json.getString(key);
                editor.putString(key, val);
                Log.d(TAG, "update key: " + key + ", value: " + val);
            }
        } catch (Exception ignored) {
        }
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        String str = getString(context, key);
        if (TextUtils.isEmpty(str)) {
            return defVal;
        }
        // Only the exact lowercase string "true" gives true; "TRUE" or "1" give false, and only a
        // missing or empty value yields defVal.
        return "true".equals(str);
    }

    /**
     * Looks up the channel-specific key first, then the plain key.
     */
    public static String getString(Context context, String key) {
        final SharedPreferences appPrefs = context.getApplicationContext().getSharedPreferences(
                "remote_config", Context.MODE_PRIVATE);
        // With AppConfig.CHANNEL "abc" and key "show_ad", "abc_show_ad" is checked first, then
        // "show_ad". An empty stored value counts as missing in both lookups.
        String val = appPrefs.getString(AppConfig.CHANNEL + "_" + key, "");
        if (!TextUtils.isEmpty(val)) {
            return val;
        }

        val = appPrefs.getString(key, "");
        if (!TextUtils.isEmpty(val)) {
            return val;
        }

        return null;
    }

    /**
     * Because getString returns null for both missing and empty values, defVal covers both cases.
     */
    public static String getString(Context context, String key, String defVal) {
        String str = getString(context, key);
        if (TextUtils.isEmpty(str)) {
            return defVal;
        }
        return str;
    }
}
