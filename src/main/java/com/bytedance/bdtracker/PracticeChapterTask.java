/*
 * Loads question ids for one chapter in the background and forwards them to the loader's listener.
 * A worker is created only while none is pending, and onResult clears the field once the load
 * reports back. onStop raises the stop flag that the worker polls through isCancelled. The
 * practice position is kept in shared preferences keyed by the chapter id.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import java.util.ArrayList;

/**
 * Loads question ids for one chapter on a CategoryQidLoadThread (flag true) and keeps a resume index per
 * chapter.
 */
public class PracticeChapterTask extends PracticeLoader {
   private CategoryQidLoadThread worker;
   private boolean stopped = false;
   private final int chapterId;

   public PracticeChapterTask(Context context, PracticeLoader.LoadCallback callback, int chapterId) {
      super(context, callback);
      this.chapterId = chapterId;
   }

   @Override
   public void onStart() {
      super.onStart();
      this.stopped = false;
      this.startLoading();
   }

   @Override
   public void onStop() {
      // isCancelled reports this flag to the worker; onStart clears it for the next worker.
      this.stopped = true;
      super.onStop();
   }

   private void startLoading() {
      // A worker still running from before an onStop is reused rather than duplicated, and with
      // the flag cleared it no longer reads as cancelled.
      if(this.worker == null) {
         this.worker = new CategoryQidLoadThread(this.context, new WorkerListener(), true, this.chapterId);
         this.worker.start();
      }
   }

   @Override
   public void setOrderIndex(int index) {
      // Chapter 12 gives the key practice_chapter_index_12, which getOrderIndex reads back with 0
      // when nothing is stored.
      String key = String.format("%s_%d", "practice_chapter_index", this.chapterId);
      PreferenceUtils.putInt(this.context, key, index);
   }

   @Override
   public int getOrderIndex() {
      String key = String.format("%s_%d", "practice_chapter_index", this.chapterId);
      return PreferenceUtils.getInt(this.context, key, 0);
   }

   class WorkerListener implements CategoryQidLoadThread.CategoryQidLoadListener {
      @Override
      public void onStart() {
      }

      @Override
      public boolean isCancelled() {
         return PracticeChapterTask.this.stopped;
      }

      @Override
      public void onResult(int code, ArrayList<QidItem> items) {
         PracticeChapterTask.this.worker = null;
         // Any other code drops the result, but the worker field is already null, so the next
         // onStart loads afresh.
         if(code == 0) {
            PracticeChapterTask.this.listener.onQuestionsLoaded(items);
         }

      }
   }
}
