/*
 * Keeps outgoing packets in SQLite, one table per server and protocol named
 * server_<id>_<protocol>, each row an autoincrement _id and a non-null text packet. Callers create
 * the table and insert packets. They read the oldest packets in _id order with getLimitCacheItems,
 * then delete everything up to the last id read with deleteCacheItems. The reading, counting,
 * inserting and deleting methods each open the database through SQL_DataBaseManager and close it
 * before returning.
 */
package com.app.rtt.protocols;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProtocolCache {

    private static final String Tag = ProtocolCache.class.getSimpleName();
    private static final String DATA_FIELD = "data";

    public static  final String WIALON_TABLE = "wialon";
    public static  final String MT60_TABLE = "mt_60";
    public static  final String TK102_TABLE = "tk_102";
    public static  final String GL200_TABLE = "gl_200";
    public static  final String LIVEGPS_TABLE = "livegps";

    public void checkCacheSize(){
    }

    /**
     * One cached row: id is the _id column and data the stored packet; the no-argument form gives
     * id 0 and empty data.
     */
    public static class Cache{
        public int id;
        public String data;

        public Cache(int id, String data){
            this.id = id;
            this.data = data;
        }

        public Cache()
        {
            this.id = 0;
            this.data = "";
        }



        public int getId() {
            return id;
        }

        public String getData() {
            return data;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    // Create cache table.
    public static void createCacheTable(int server_id, String protocol)
    {

        // IF NOT EXISTS makes repeated calls harmless; the name must match the one the other
        // methods build from the same server id and protocol.
        String create = "CREATE TABLE IF NOT EXISTS " + "server_" + server_id + "_" + protocol +
                "( " + BaseColumns._ID +
                " integer primary key autoincrement, "  + DATA_FIELD +
                " text not null);";

        SQL_DataBaseWrapper.ExecuteQuery(create);
        Logger.i(Tag, "Table was created: " + "server_" + server_id + "_" + protocol, false);
    }

    // Drop cache table.
    public static void dropCacheTable(int server_id, String protocol)
    {

        String drop = "DROP TABLE IF EXISTS " + "server_" + server_id + "_" + protocol;

        SQL_DataBaseWrapper.ExecuteQuery(drop);
        Logger.i(Tag, "Table was dropped: " + "server_" + server_id + "_" + protocol, false);
    }

    // Get all cache items
    public static ArrayList<Cache> getAllCacheItems(int server_id, String protocol){

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        ArrayList<Cache> cache = new ArrayList<>();

        if(db != null) {

            String table = "server_" + server_id + "_" + protocol;
            // With no projection the columns come in table order, so index 0 is _id and 1 is data;
            // no ordering is requested here.
            Cursor c = db.query(table, null, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    Cache cItem = new Cache(c.getInt(0), c.getString(1));
                    cache.add(cItem);
                } while (c.moveToNext());
            }
            if (c != null) c.close();
        }

        SQL_DataBaseManager.getInstance().closeDatabase();

        return cache;

    }

    // Get All cache items limited.
    public static ArrayList<Cache> getLimitCacheItems(int server_id, String protocol, int limit){

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        ArrayList<Cache> cache = new ArrayList<>();

        if(db != null) {

            String table   = "server_" + server_id + "_" + protocol;
            // The selection also carries ORDER BY and LIMIT, because query places it after WHERE;
            // e.g. limit 50 gives WHERE 1 order by _id LIMIT 50, the 50 oldest rows.
            String command = "1 order by _id LIMIT "+String.valueOf(limit);

            Cursor c = db.query(table, null, command, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    Cache cItem = new Cache(c.getInt(0), c.getString(1));
                    cache.add(cItem);
                } while (c.moveToNext());
            }
            if (c != null) c.close();
        }

        SQL_DataBaseManager.getInstance().closeDatabase();

        return cache;

    }

    // Get table exist
    public static boolean isTableExists( final int server_id, final String protocol) {

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // Uses an exact name match in sqlite_master.
        try (Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "server_" + server_id + "_" + protocol + "'", null)) {
            if(c!=null) {
                if (c.getCount() > 0)
                    return true;
                else
                    return false;
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }

        return false;

    }

    // Get count cache items.
    public static int getCacheCount(int server_id, String protocol){

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        int count = 0;

        // A missing table gives a count of 0; otherwise the count comes from a cursor over the
        // whole table.
        if(db != null && isTableExists(server_id, protocol)) {

            String table   = "server_" + server_id + "_" + protocol;

            Cursor c = db.query(table, null, null, null, null, null, null);
            if (c != null){
                count=c.getCount();
                c.close();
            }
        }

        SQL_DataBaseManager.getInstance().closeDatabase();

        Logger.i(Tag, "Get data count: " + count, false);

        return count;

    }

    // Insert cache item
    public static void insertCaheItem(int server_id, String protocol, String packet){

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        String table = "server_" + server_id + "_" + protocol;
        ContentValues values = new ContentValues();
        values.put(DATA_FIELD, packet);
        // insert returns the new row id, or -1 if the insert fails, and that value is only logged.
        long id = db.insert(table, null, values);

        Logger.i(Tag, "Data was added to cache. id = " + id, true);
        SQL_DataBaseManager.getInstance().closeDatabase();

    }

    // delete all cache item
    public static void deleteAllCacheItems(int server_id, String protocol){

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        String table = "server_" + server_id + "_" + protocol;
        // A null where clause removes every row but keeps the table.
        db.delete(table, null, null);

        Logger.i(Tag, "Data was deleted from cache.", true);
        SQL_DataBaseManager.getInstance().closeDatabase();
    }

    // delete cache items
    public static void deleteCacheItems(int server_id, String protocol, List<Cache> cacheList){
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // Removes every row whose _id is at most the last list item's id. The list must be
        // non-empty and end with its highest id, as getLimitCacheItems returns it; e.g. ids 5, 6,
        // 7 delete all rows up to 7.
        String delete = "DELETE FROM " + "server_" + server_id + "_" + protocol + " WHERE _id <= " + String.valueOf(cacheList.get(cacheList.size() - 1).getId()) + ";";
        db.execSQL(delete);
        Logger.i(Tag, "Data was deleted from cache.", true);
        SQL_DataBaseManager.getInstance().closeDatabase();
    }



}
