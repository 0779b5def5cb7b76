/*
 * Carries one download's request and progress as a Parcelable, so the download service can hand
 * out copies of its entries and pass them across processes. writeToParcel and CREATOR must keep
 * the same field order, or every field after the first mismatch is read into the wrong place.
 */
package com.lanbenia.jiakao.cmy.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download: what to fetch, where to put it, and how far it has come. Tasks are told apart by
 * key.
 */
public class DownloadEntry implements Parcelable {
    /**
     * Values of state: the service moves a task from NEW or FAILED to WAITING, then to
     * DOWNLOADING, then to FINISHED or FAILED.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_FINISHED = 4;

    public String url;
    public String path;
    /**
     * Total bytes expected. The service replaces it with the bytes already kept plus the
     * response's Content-Length, when that length is known.
     */
    public long size;
    public String name;
    public String key;
    public int state = STATE_NEW;
    public long currentSize;
    /**
     * Stays 0 until the service assigns an id, and the service counts ids up from 1.
     */
    public int taskId;

    public DownloadEntry(String url, String path, long size, String name, String key) {
        this.url = url;
        this.path = path;
        this.size = size;
        this.name = name;
        this.key = key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the order CREATOR reads: five fields of the constructor, then state, currentSize
     * and taskId.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(path);
        parcel.writeLong(size);
        parcel.writeString(name);
        parcel.writeString(key);
        parcel.writeInt(state);
        parcel.writeLong(currentSize);
        parcel.writeInt(taskId);
    }

    public static final Creator<DownloadEntry> CREATOR = new Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the five reads fill url, path, size, name
            // and key in the order writeToParcel wrote them.
            DownloadEntry entry = new DownloadEntry(parcel.readString(), parcel.readString(),
                    parcel.readLong(), parcel.readString(), parcel.readString());
            entry.state = parcel.readInt();
            entry.currentSize = parcel.readLong();
            entry.taskId = parcel.readInt();
            return entry;
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
