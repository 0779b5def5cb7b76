/*
 * Holds one question's place in a list together with the user's answer, and writes the three ints
 * to a Parcel so the list can be passed or saved.
 */
package com.bytedance.bdtracker;

import android.os.Parcel;

/**
 * One question in a list: its qid, its answer once the question is loaded, and the user's choice
 * (-1 while unanswered). Answers and choices count options from 0.
 */
public class QidItem {
    public int qid;
    public int answer;
    public int choice = -1;

    /**
     * Reads the three ints in the order writeToParcel writes them.
     */
    public void readFromParcel(Parcel parcel) {
        this.qid = parcel.readInt();
        this.answer = parcel.readInt();
        this.choice = parcel.readInt();
    }

    /**
     * The order must match readFromParcel, since values are read back by position.
     */
    public void writeToParcel(Parcel parcel) {
        parcel.writeInt(this.qid);
        parcel.writeInt(this.answer);
        parcel.writeInt(this.choice);
    }
}
