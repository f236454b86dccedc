/*
 * Keeps two SQLite lists of request ids, a general failed list and a load-funds failed list, with
 * one add, read and bulk remove for each list. Every access method locks on DBHelper.class, so
 * calls from any instance or thread run one at a time. Each call opens the database, does its work
 * and closes it again before leaving the lock. onCreate and onUpgrade share one stepwise path for
 * building the schema.
 */
package com.garbevia.tickets.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DBContract.FailedRequest.TABLE_NAME + " (" +
                    DBContract.FailedRequest._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.FailedRequest.COLUMN_NAME_REQUEST_ID + " TEXT NOT NULL)";

    private static final String CREATE_LOAD_FUNDS_FAILED_TABLE =
            "CREATE TABLE " + DBContract.FailedLoadFundRequest.TABLE_NAME + " (" +
                    DBContract.FailedLoadFundRequest._ID + " INTEGER PRIMARY KEY, " +
                    DBContract.FailedLoadFundRequest.COLUMN_NAME_REQUEST_ID + " TEXT NOT NULL)";

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "InternalRFID.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        // onCreate builds the version 1 table itself and then replays the upgrade steps from 1, so
        // a fresh install and an upgraded one end with the same tables.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case i holds the step that brings the schema to version i; from 1 to 2 the loop
        // visits i=1, which does nothing, and i=2, which creates the load-funds table. A new
        // version needs its own case here and a raised DATABASE_VERSION.
        for (int i = oldVersion; i <= newVersion; i++) {
            switch (i) {
                case 2:
                    db.execSQL(CREATE_LOAD_FUNDS_FAILED_TABLE);
                    break;
            }
        }
    }

    public ArrayList<String> getFailedRequests() {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT " + DBContract.FailedRequest.COLUMN_NAME_REQUEST_ID +
                    " FROM " + DBContract.FailedRequest.TABLE_NAME;
            Cursor cursor = db.rawQuery(query, null);
            // An empty table gives null, not an empty list, so callers must check for null before
            // iterating.
            ArrayList<String> results = null;
            if (cursor.moveToFirst()) {
                results = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    results.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
                return results;
            } else {
                cursor.close();
                db.close();
                return null;
            }
        }
    }

    public void addFailedRequest(String requestID) {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getWritableDatabase();
            // The id is bound as a parameter rather than spliced into the SQL; the column has no
            // unique constraint, so adding the same id twice stores two rows.
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO " +
                    DBContract.FailedRequest.TABLE_NAME +
                    "(" + DBContract.FailedRequest.COLUMN_NAME_REQUEST_ID + ") " +
                    " VALUES (?)");
            insertStmt.bindString(1, requestID);
            insertStmt.execute();
            db.close();
        }
    }

    public void removeFailedRequests(ArrayList<String> requestIds) {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] ids = new String[requestIds.size()];
            requestIds.toArray(ids);
            // The IN list gets one placeholder per id: n-1 NUL chars each become "?," and a final
            // "?" closes the list, so 3 ids give "?,?,?". requestIds must not be empty, since a
            // size of 0 makes the char array length -1 and throws NegativeArraySizeException.
            // Every row whose id matches is deleted, duplicates included.
            db.delete(DBContract.FailedRequest.TABLE_NAME,
                    DBContract.FailedRequest.COLUMN_NAME_REQUEST_ID +
                            " IN (" + new String(new char[requestIds.size() - 1]).replace("\0", "?,") + "?)",
                    ids);
            db.close();
        }
    }

    /**
     * Same as getFailedRequests but over the load-funds table, including the null result when the
     * table is empty.
     */
    public ArrayList<String> getLoadFundsFailedRequests() {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT " + DBContract.FailedLoadFundRequest.COLUMN_NAME_REQUEST_ID +
                    " FROM " + DBContract.FailedLoadFundRequest.TABLE_NAME;
            Cursor cursor = db.rawQuery(query, null);
            ArrayList<String> results = null;
            if (cursor.moveToFirst()) {
                results = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    results.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
                return results;
            } else {
                cursor.close();
                db.close();
                return null;
            }
        }
    }

    public void addLoadFundsFailedRequest(String requestID) {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getWritableDatabase();
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO " +
                    DBContract.FailedLoadFundRequest.TABLE_NAME +
                    "(" + DBContract.FailedLoadFundRequest.COLUMN_NAME_REQUEST_ID + ") " +
                    " VALUES (?)");
            insertStmt.bindString(1, requestID);
            insertStmt.execute();
            db.close();
        }
    }

    /**
     * Mirrors removeFailedRequests on the load-funds table, with the same requirement that
     * requestIds is not empty.
     */
    public void removeLoadFundsFailedRequests(ArrayList<String> requestIds) {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = this.getWritableDatabase();
            String[] ids = new String[requestIds.size()];
            requestIds.toArray(ids);
            db.delete(DBContract.FailedLoadFundRequest.TABLE_NAME,
                    DBContract.FailedLoadFundRequest.COLUMN_NAME_REQUEST_ID +
                            " IN (" + new String(new char[requestIds.size() - 1]).replace("\0", "?,") + "?)",
                    ids);
            db.close();
        }
    }
}
