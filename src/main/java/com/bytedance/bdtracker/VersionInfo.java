/*
 * Describes an app update offered by the server: version code, package size, update time, channel,
 * download URL and description. It fills itself from JSON or a Parcel and formats the code as a
 * dotted name. It can also turn itself into a DownloadEntry whose target file sits under external
 * storage.
 */
package com.bytedance.bdtracker;

import android.os.Environment;
import android.os.Parcel;

import com.lanbenia.jiakao.cmy.service.DownloadEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
   public int versionCode;
   public long size;
   public long updateTime;
   public String channel;
   public String cdnUrl;
   public String description;

   public void readFromParcel(Parcel parcel) {
      // Fields are read in exactly the order writeToParcel writes them: an int, two longs, then
      // three strings. Changing one side without the other shifts every later value.
      this.versionCode = parcel.readInt();
      this.size = parcel.readLong();
      this.updateTime = parcel.readLong();
      this.channel = parcel.readString();
      this.cdnUrl = parcel.readString();
      this.description = parcel.readString();
   }

   public void writeToParcel(Parcel parcel) {
      parcel.writeInt(this.versionCode);
      parcel.writeLong(this.size);
      parcel.writeLong(this.updateTime);
      parcel.writeString(this.channel);
      parcel.writeString(this.cdnUrl);
      parcel.writeString(this.description);
   }

   public void parseFrom(JSONObject object) throws JSONException {
      // Each get throws JSONException on a missing key, and fields set before the failing key keep
      // their new values.
      this.versionCode = object.getInt("version_code");
      this.size = object.getLong("size");
      this.updateTime = object.getLong("update_timestamp");
      this.channel = object.getString("channel");
      this.cdnUrl = object.getString("cdn_url");
      this.description = object.getString("description");
   }

   // The version code packs major, minor and patch as MMMmmmppp.
   public String versionName() {
      int code = this.versionCode;
      // Example: for 1002003, 1002003 / 1000000 = 1, 1002003 % 1000000 = 2003 and 2003 / 1000 = 2,
      // and 1002003 % 1000 = 3, which gives "1.2.3".
      int major = code / 1000000;
      int minor = code % 1000000 / 1000;
      int patch = code % 1000;
      StringBuilder builder = new StringBuilder();
      builder.append(major);
      builder.append(".");
      builder.append(minor);
      builder.append(".");
      builder.append(patch);
      return builder.toString();
   }

   public DownloadEntry toDownloadEntry() {
      StringBuilder keyBuilder = new StringBuilder();
      keyBuilder.append(this.cdnUrl);
      keyBuilder.append(this.size);
      // The hash input is the URL text followed directly by the size digits, so a cdnUrl U with
      // size 2048 hashes U2048. A new size for the same URL therefore changes the input.
      String fileKey = AppUtils.hash(keyBuilder.toString());
      String storagePath = Environment.getExternalStorageDirectory().getPath();
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(storagePath);
      pathBuilder.append("/examplevendor/examine/cache/");
      pathBuilder.append(fileKey);
      pathBuilder.append(".apk");
      return new DownloadEntry(this.cdnUrl, pathBuilder.toString(), this.size, this.versionName(), fileKey);
   }
}
