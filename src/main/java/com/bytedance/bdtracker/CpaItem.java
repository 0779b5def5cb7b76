/*
 * Carries one recommended app from its JSON entry, through a Parcel in a broadcast, to the place
 * its APK is stored. getDownloadEntry derives the file path from the download URL alone. Any
 * holder of the same item, such as CpaReceiver after readFrom, therefore finds the same file.
 */
package com.bytedance.bdtracker;

import android.os.Environment;
import android.os.Parcel;

import com.lanbenia.jiakao.cmy.ServerConfig;
import com.lanbenia.jiakao.cmy.service.DownloadEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recommended app. iconUrl is an http URL or an asset path; the APK comes from the app's server.
 */
public class CpaItem {
    public String appName;
    public String packageName;
    public String iconUrl;
    public String downloadUrl;

    public void parseFrom(JSONObject object) throws JSONException {
        this.appName = object.getString("app_name");
        this.packageName = object.getString("package_name");
        this.iconUrl = object.getString("icon_url");
        // The server's base URL and apk_path are joined with no separator added.
        this.downloadUrl = ServerConfig.baseUrl + object.getString("apk_path");
    }

    /**
     * The APK lands beside the app's update downloads, named by the hash of its URL.
     */
    public DownloadEntry getDownloadEntry() {
        // The same URL always gives the same 32-digit key, so the path below is stable across
        // runs.
        String key = AppUtils.hash(this.downloadUrl);
        String path = Environment.getExternalStorageDirectory().getPath() + "/examplevendor/examine/cache/" + key + ".apk";
        return new DownloadEntry(this.downloadUrl, path, 0, this.appName, key);
    }

    /**
     * Reads the four strings in the order writeTo writes them.
     */
    public void readFrom(Parcel parcel) {
        this.appName = parcel.readString();
        this.packageName = parcel.readString();
        this.iconUrl = parcel.readString();
        this.downloadUrl = parcel.readString();
    }

    /**
     * This order must stay in step with readFrom, because Parcel strings carry no names.
     */
    public void writeTo(Parcel parcel) {
        parcel.writeString(this.appName);
        parcel.writeString(this.packageName);
        parcel.writeString(this.iconUrl);
        parcel.writeString(this.downloadUrl);
    }
}
