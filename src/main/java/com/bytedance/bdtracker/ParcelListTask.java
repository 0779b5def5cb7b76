/*
 * Rebuilds a list of question ids from a marshalled Parcel byte array and hands it to the listener
 * as soon as the task starts. The bytes must hold an int count followed by that many QidItem
 * records. With null data, nothing is delivered.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;

public class ParcelListTask extends PracticeLoader {
   private byte[] data;

   public ParcelListTask(Context context, PracticeLoader.LoadCallback callback, byte[] data) {
      super(context, callback);
      this.data = data;
   }

   @Override
   public void onStart() {
      super.onStart();
      if(this.data != null) {
         Parcel parcel = Parcel.obtain();
         parcel.unmarshall(this.data, 0, this.data.length);
         // unmarshall leaves the read position at the end, so it is rewound before reading.
         parcel.setDataPosition(0);
         ArrayList<QidItem> items = new ArrayList<>();
         int count = parcel.readInt();

         for(int index = 0; index < count; ++index) {
            QidItem item = new QidItem();
            item.readFromParcel(parcel);
            items.add(item);
         }
         parcel.recycle();

         this.listener.onQuestionsLoaded(items);
      }
   }

   @Override
   public void onStop() {
      super.onStop();
   }
}
