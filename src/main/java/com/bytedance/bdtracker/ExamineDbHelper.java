/*
 * Reads an exam question bank from the SQLite file jiakao_kmy.db in the app cache directory, at
 * schema version 3. The instance queries return open Cursors that the caller must close, or null
 * on any exception. The static helpers open a fresh helper for each call and read what they need.
 * They close both the cursor and the helper in finally, so they suit one-off lookups.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class ExamineDbHelper extends DirectoryDbOpenHelper {
   public ExamineDbHelper(Context context) {
      super(context, "jiakao_kmy.db", context.getCacheDir().getAbsolutePath(), null, 3);
      this.prepareDatabase(3);
   }

   public Cursor querySubItems(boolean chapters, int parentId) {
      try {
         // chapters picks examine_chapter over examine_category. Rows whose pid equals parentId
         // come back in cid order, and a failure is logged and yields null.
         return this.getReadableDatabase().query(chapters ? "examine_chapter" : "examine_category", null, "pid=" + parentId, null, null, null, "cid");
      } catch (Exception e) {
         Log.e("test", "getSubCategory", e);
         return null;
      }
   }

   public Cursor queryQuestions(boolean fromQuestionTable, int cid) {
      try {
         // A cid of -1 drops the filter and returns every row of the chosen table, sorted by qid.
         return this.getReadableDatabase().query(fromQuestionTable ? "examine_question" : "examine_relationship", null, cid == -1 ? null : "cid=" + cid, null, null, null, "qid");
      } catch (Exception e) {
         return null;
      }
   }

   public Cursor queryQuestion(int qid) {
      try {
         return this.getReadableDatabase().query("examine_question", null, "qid=" + qid, null, null, null, null);
      } catch (Exception e) {
         return null;
      }
   }

   public static Question loadQuestion(Context context, int qid) {
      ExamineDbHelper helper = new ExamineDbHelper(context);
      Cursor cursor = null;

      try {
         cursor = helper.queryQuestion(qid);
         // If no row matches, or the query returned null, the next read throws and the catch
         // returns null instead of a half-filled Question.
         cursor.moveToFirst();
         Question question = new Question();
         question.qid = qid;
         question.topic = cursor.getString(cursor.getColumnIndex("topic"));
         question.picture = cursor.getString(cursor.getColumnIndex("picture"));
         question.optionA = cursor.getString(cursor.getColumnIndex("option_a"));
         question.optionB = cursor.getString(cursor.getColumnIndex("option_b"));
         question.optionC = cursor.getString(cursor.getColumnIndex("option_c"));
         question.optionD = cursor.getString(cursor.getColumnIndex("option_d"));
         question.answer = cursor.getInt(cursor.getColumnIndex("answer"));
         // The database column is named analyze, and its value goes into the analysis field.
         question.analysis = cursor.getString(cursor.getColumnIndex("analyze"));
         question.type = cursor.getInt(cursor.getColumnIndex("type"));
         question.cid = cursor.getInt(cursor.getColumnIndex("cid"));
         return question;
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if(cursor != null) {
               cursor.close();
            }

            helper.close();
         } catch (Exception e) {
         }
      }
   }

   public static boolean hasSubItems(Context context, boolean chapters, int parentId) {
      ExamineDbHelper helper = new ExamineDbHelper(context);
      Cursor cursor = null;

      try {
         cursor = helper.querySubItems(chapters, parentId);
         // A null cursor from a failed query throws here and ends up as false, the same answer as
         // an empty result.
         return cursor.getCount() > 0;
      } catch (Exception e) {
         return false;
      } finally {
         try {
            if(cursor != null) {
               cursor.close();
            }

            helper.close();
         } catch (Exception e) {
         }
      }
   }
}
