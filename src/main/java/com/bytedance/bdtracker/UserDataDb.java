/*
 * Stores the user's wrong-answer and favorite question lists in the SQLite file
 * jiakao_kmy_user.db, each in a table keyed by qid that also records the question's cid. Readable
 * and writable handles are opened lazily on first use and kept until close. The static AndClose
 * helpers wrap one operation in an open and a close. Errors are swallowed: reads fall back to
 * null, 0 or false, and failed writes do nothing. Callers pass the table name, so it must be one
 * that onCreate makes.
 */
package com.bytedance.bdtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDataDb {
   private static final String TAG = "UserDataDb";
   private SQLiteDatabase writableDb;
   private SQLiteDatabase readableDb;
   private final Context context;

   public UserDataDb(Context context) {
      this.context = context;
   }

   /**
    * A failed open leaves the field null. The query that follows then throws inside its own try
    * and returns the fallback value.
    */
   private void openReadable() {
      if(this.readableDb != null) {
         return;
      }

      try {
         this.readableDb = new UserDbHelper(this.context).getReadableDatabase();
      } catch (Exception e) {
         this.readableDb = null;
      }
   }

   private void openWritable() {
      if(this.writableDb != null) {
         return;
      }

      try {
         this.writableDb = new UserDbHelper(this.context).getWritableDatabase();
      } catch (Exception e) {
         this.writableDb = null;
      }
   }

   public void close() {
      if(this.readableDb != null) {
         try {
            this.readableDb.close();
         } catch (Exception e) {
         }
      }

      if(this.writableDb != null) {
         try {
            this.writableDb.close();
         } catch (Exception e) {
         }
      }

   }

   /**
    * qid is the primary key, so inserting a qid that is already present is rejected and the stored
    * cid stays unchanged. SQLiteDatabase.insert reports this by returning -1 rather than throwing.
    */
   public void insertEntry(String table, int qid, int cid) {
      this.openWritable();
      ContentValues values = new ContentValues();
      values.put("qid", qid);
      values.put("cid", cid);

      try {
         this.writableDb.insert(table, null, values);
      } catch (Exception e) {
      }

   }

   public void deleteEntry(String table, int qid) {
      this.openWritable();

      try {
         this.writableDb.delete(table, "qid=" + qid, null);
      } catch (Exception e) {
      }

   }

   public static void insertEntryAndClose(Context context, String table, int qid, int cid) {
      UserDataDb db = new UserDataDb(context);

      try {
         db.insertEntry(table, qid, cid);
      } catch (Exception e) {
      } finally {
         try {
            db.close();
         } catch (Exception e) {
         }

      }

   }

   public static void deleteEntryAndClose(Context context, String table, int qid) {
      UserDataDb db = new UserDataDb(context);

      try {
         db.deleteEntry(table, qid);
      } catch (Exception e) {
      } finally {
         try {
            db.close();
         } catch (Exception e) {
         }

      }

   }

   public Cursor queryEntries(String table, int cid) {
      this.openReadable();

      try {
         // A cid of -1 returns all rows. The caller owns the returned cursor and must close both
         // it and this object.
         return this.readableDb.query(table, null, cid == -1 ? null : "cid=" + cid, null, null, null, "qid ASC");
      } catch (Exception e) {
         return null;
      }
   }

   public static int countEntries(Context context, String table, int cid) {
      UserDataDb db = new UserDataDb(context);
      Cursor cursor = db.queryEntries(table, cid);
      if(cursor == null) {
         return 0;
      }

      // Both the cursor and the database are closed in finally, so the caller has nothing left to
      // release.
      try {
         return cursor.getCount();
      } catch (Exception e) {
         return 0;
      } finally {
         try {
            cursor.close();
            db.close();
         } catch (Exception e) {
         }
      }
   }

   public boolean containsEntry(String table, int qid) {
      // The cursor is closed here, but the database stays open for reuse until close is called.
      // containsEntryAndClose does that close for one-off checks.
      this.openReadable();
      Cursor cursor = null;

      try {
         cursor = this.readableDb.query(table, null, "qid=" + qid, null, null, null, null);
         return cursor.getCount() > 0;
      } catch (Exception e) {
         return false;
      } finally {
         if(cursor != null) {
            try {
               cursor.close();
            } catch (Exception e) {
            }
         }

      }
   }

   public static boolean containsEntryAndClose(Context context, String table, int qid) {
      UserDataDb db = new UserDataDb(context);

      try {
         return db.containsEntry(table, qid);
      } catch (Exception e) {
         return false;
      } finally {
         try {
            db.close();
         } catch (Exception e) {
         }

      }
   }

   private class UserDbHelper extends SQLiteOpenHelper {
      protected UserDbHelper(Context context) {
         super(context, "jiakao_kmy_user.db", null, 1);
      }

      @Override
      public void onCreate(SQLiteDatabase database) {
         // IF NOT EXISTS keeps these statements harmless if they run against a file that already
         // has the tables.
         database.execSQL("CREATE TABLE IF NOT EXISTS wrong_list (qid INTEGER PRIMARY KEY, cid INTEGER NOT NULL);");
         database.execSQL("CREATE TABLE IF NOT EXISTS favorite_list (qid INTEGER PRIMARY KEY, cid INTEGER NOT NULL);");
      }

      @Override
      public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      }

      @Override
      public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      }
   }
}
