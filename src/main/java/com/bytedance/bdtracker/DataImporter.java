/*
 * Turns the bank's CSV files into a fresh SQLite file. importBank creates each table from SCHEMA
 * and fills it from its CSV, all in one transaction, then sets the version and renames the file
 * into place. Rows are checked against the header's field count and inserted with insertOrThrow,
 * so one bad row aborts the whole build.
 */
package com.bytedance.bdtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Builds the question database from the bank under assets/bank: one CSV file a table, its first
 * line the column names, text fields in double quotes.
 */
class DataImporter {
    /**
     * Entry i creates TABLES[i], so both arrays must keep the same order and length. analyze is
     * quoted because it is an SQLite keyword.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE examine_chapter (cid INTEGER PRIMARY KEY, pid INTEGER NOT NULL, name TEXT NOT NULL, count INTEGER NOT NULL)",
            "CREATE TABLE examine_category (cid INTEGER PRIMARY KEY, pid INTEGER NOT NULL, name TEXT NOT NULL, count INTEGER NOT NULL)",
            "CREATE TABLE examine_question (qid INTEGER PRIMARY KEY, cid INTEGER NOT NULL, topic TEXT NOT NULL, picture TEXT,"
                    + " option_a TEXT, option_b TEXT, option_c TEXT, option_d TEXT, answer INTEGER NOT NULL, \"analyze\" TEXT, type INTEGER NOT NULL)",
            "CREATE TABLE examine_relationship (qid INTEGER NOT NULL, cid INTEGER NOT NULL)",
    };
    /**
     * Each name is also the CSV file name under bank/.
     */
    private static final String[] TABLES = {"examine_chapter", "examine_category", "examine_question", "examine_relationship"};

    /**
     * Writes the bank into a new file beside target, stamped with version, then moves it over
     * target, so a reader never sees a half-built database.
     */
    static void importBank(Context context, File target, int version) throws IOException {
        File temp = new File(target.getPath() + ".tmp");
        // Clears a temporary file left by an earlier failed build.
        temp.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(temp, null);
        try {
            // Any exception leaves the transaction unmarked, so endTransaction rolls back every
            // insert made so far.
            db.beginTransaction();
            for (int i = 0; i < TABLES.length; i++) {
                db.execSQL(SCHEMA[i]);
                importTable(context, db, TABLES[i]);
            }
            // DirectoryDbOpenHelper compares this user_version with the one it expects to decide
            // whether to rebuild.
            db.setVersion(version);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        // Reached only when every table imported; after an exception the target is left as it was.
        if (!temp.renameTo(target)) {
            throw new IOException("cannot move " + temp + " to " + target);
        }
    }

    private static void importTable(Context context, SQLiteDatabase db, String table) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("bank/" + table + ".csv"), "UTF-8"));
        try {
            // The header names become ContentValues keys, so they must match the SCHEMA column
            // names.
            List<String> columns = StreamUtils.splitFields(reader.readLine(), ',');
            for (String line; (line = reader.readLine()) != null; ) {
                // Blank lines, such as a trailing newline, are skipped rather than counted as
                // rows.
                if (line.trim().isEmpty()) {
                    continue;
                }
                List<String> fields = StreamUtils.splitFields(line, ',');
                if (fields.size() != columns.size()) {
                    throw new IOException(table + ": " + fields.size() + " fields in " + line);
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.size(); i++) {
                    // Every value goes in as text; SQLite's INTEGER affinity stores numeric text
                    // in the integer columns as integers.
                    values.put(columns.get(i), unquote(fields.get(i)));
                }
                db.insertOrThrow(table, null, values);
            }
        } finally {
            reader.close();
        }
    }

    private static String unquote(String field) {
        // Strips one pair of outer quotes only: "Yes" in quotes gives Yes, while a single quote
        // character stays, since length 2 is required.
        if (field.length() >= 2 && field.startsWith("\"") && field.endsWith("\"")) {
            return field.substring(1, field.length() - 1);
        }
        return field;
    }
}
