package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared handle to the app's queue database (rtt_queue.db). openDatabase and closeDatabase are
 * counted, so the database is closed only when the last user lets it go; a close without an open
 * does nothing.
 */
public class SQL_DataBaseManager {

    // Columns of the location history table (Room, LocationDao).
    public static final String TABLE_LOCATIONS = "locations";
    public static final String _ID = "_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DATE = "date";
    public static final String ALTITUDE = "altitude";
    public static final String SPEED = "speed";
    /**
     * The value must match the column name in existing tables exactly, spelling included.
     */
    public static final String AZIMUTH = "azimtuh";
    public static final String isVALID = "isValid";
    public static final String isSTART = "isStart";
    public static final String MAXSPEED = "maxSpeed";
    public static final String MAXALTITUDE = "maxAlt";

    private static SQL_DataBaseManager instance;

    private final AtomicInteger openCounter = new AtomicInteger();
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    private SQL_DataBaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Opens the database file dbName; tables maps each table name to its column list, created
     * when missing (existing tables and their rows are kept on an upgrade).
     */
    public static synchronized void initialize(Context context, String dbName, final Map<String, String> tables, int version) {
        // The helper keeps the application context, so it does not hold an activity alive.
        instance = new SQL_DataBaseManager(new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String> table : tables.entrySet()) {
                    // The map value must start with the column list in parentheses. For example
                    // "times" with "(_id INTEGER PRIMARY KEY)" runs "CREATE TABLE IF NOT EXISTS
                    // times(_id INTEGER PRIMARY KEY)".
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + table.getValue());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade only creates missing tables. Columns of existing tables are not
                // changed.
                onCreate(db);
            }
        });
    }

    public static synchronized SQL_DataBaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SQL_DataBaseManager.class.getSimpleName() + " is not initialized, call initialize(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // The database is also reopened when the handle is missing or was closed, even while other
        // users still hold it open.
        if (openCounter.incrementAndGet() == 1 || database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // The count check keeps an unmatched close from taking the counter below zero.
        if (openCounter.get() > 0 && openCounter.decrementAndGet() == 0 && database != null) {
            database.close();
            database = null;
        }
    }
}
