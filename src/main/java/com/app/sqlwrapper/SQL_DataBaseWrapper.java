package com.app.sqlwrapper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/** Short forms of the statements run on the shared database of SQL_DataBaseManager. */
public class SQL_DataBaseWrapper {

    /** Runs one statement; an SQL error is thrown to the caller. */
    public static void ExecuteQuery(String sql) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            db.execSQL(sql);
        } finally {
            // Closing in finally keeps the open count balanced even when execSQL throws.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    public static long GetCount(String table) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The caller owns db. It must keep db open until the returned cursor is closed.
     */
    public static Cursor GetRawValues(SQLiteDatabase db, String sql) {
        return db.rawQuery(sql, null);
    }
}
