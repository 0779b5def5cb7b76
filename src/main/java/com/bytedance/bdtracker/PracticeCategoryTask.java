/*
 * Runs a question-id load for one category and passes the ids to the loader's listener. onStart
 * clears the stop flag and launches a worker only when no load is pending. The worker field is
 * cleared in onResult, so a later onStart can launch again. The resume position is stored in
 * shared preferences under a key built from the category id.
 */
package com.bytedance.bdtracker;

import android.content.Context;

import java.util.ArrayList;

/**
 * Loads question ids for one category on a CategoryQidLoadThread (flag false) and keeps a resume index
 * per category.
 */
public class PracticeCategoryTask extends PracticeLoader {
   private CategoryQidLoadThread worker;
   private boolean stopped = false;
   private final int categoryId;

   public PracticeCategoryTask(Context context, PracticeLoader.LoadCallback callback, int categoryId) {
      super(context, callback);
      this.categoryId = categoryId;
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
      // If onStart follows onStop before onResult, no second thread starts, and the running
      // worker's isCancelled reads false again.
      if(this.worker == null) {
         this.worker = new CategoryQidLoadThread(this.context, new WorkerListener(), false, this.categoryId);
         this.worker.start();
      }
   }

   @Override
   public void setOrderIndex(int index) {
      // Category 7 gives the key practice_category_index_7, and getOrderIndex reads the same key
      // with 0 as its default.
      String key = String.format("%s_%d", "practice_category_index", this.categoryId);
      PreferenceUtils.putInt(this.context, key, index);
   }

   @Override
   public int getOrderIndex() {
      String key = String.format("%s_%d", "practice_category_index", this.categoryId);
      return PreferenceUtils.getInt(this.context, key, 0);
   }

   class WorkerListener implements CategoryQidLoadThread.CategoryQidLoadListener {
      @Override
      public void onStart() {
      }

      @Override
      public boolean isCancelled() {
         return PracticeCategoryTask.this.stopped;
      }

      @Override
      public void onResult(int code, ArrayList<QidItem> items) {
         PracticeCategoryTask.this.worker = null;
         // Codes other than 0 deliver nothing. The worker field is still cleared, so a later start
         // can retry.
         if(code == 0) {
            PracticeCategoryTask.this.listener.onQuestionsLoaded(items);
         }

      }
   }
}
