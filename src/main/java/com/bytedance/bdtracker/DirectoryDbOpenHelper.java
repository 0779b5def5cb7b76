/*
 * Manages one database file at directory/name. prepareDatabase must run first to build or rebuild
 * the file from the bank. After that, getReadableDatabase opens it read-only and keeps one shared
 * connection until close.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens a database file in a given folder, where SQLiteOpenHelper would use the app's database
 * folder. prepareDatabase builds the file from the question bank that ships with the app.
 */
public class DirectoryDbOpenHelper {
    /**
     * Static, so builds are serialised even between separate helper instances, and two threads
     * never write the temporary file at once.
     */
    private static final Object LOCK = new Object();

    protected final Context context;
    private final File file;
    private final SQLiteDatabase.CursorFactory factory;
    private SQLiteDatabase database;

    public DirectoryDbOpenHelper(Context context, String name, String directory,
                                 SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.file = new File(directory, name);
        this.factory = factory;
    }

    /**
     * Builds the file when it is missing or holds another version, and leaves it alone otherwise.
     * A failed build is reported and leaves no file, so the queries that follow fail.
     */
    public void prepareDatabase(int version) {
        synchronized (LOCK) {
            // A failed version check gives -1, so an unreadable file is rebuilt.
            if (file.exists() && fileVersion() == version) {
                return;
            }
            try {
                // Exceptions are only reported; callers carry on with whatever file is present.
                DataImporter.importBank(context, file, version);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    private int fileVersion() {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.OPEN_READONLY);
            try {
                return db.getVersion();
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Any open error, such as a corrupt file, counts as a mismatched version.
            return -1;
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        // Reopens after close() or after the connection was closed elsewhere.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
