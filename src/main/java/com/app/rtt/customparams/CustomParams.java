/*
 * Queues key, value and measure triples as rows in the cparams_table SQLite table and later drains
 * them into one text string. saveCustomParam inserts one row per call. getCustomParamsString reads
 * the rows in _id order, keeps the first row for each key, joins them as "key#measure#value"
 * segments separated by "|", and deletes only the rows it used. createParamsPacket either tells
 * the listener held by the shared instance or starts a one-time tracker run, depending on its mode
 * argument.
 */
package com.app.rtt.customparams;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.StartSettings;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class CustomParams {

    private static final String Tag = "RTT_CustomParams";

    /**
     * Created on the first getInstance call; the listener lives on this one instance, so every
     * caller shares it.
     */
    private static CustomParams mInstance;

    /**
     * Only one listener is held; setListener replaces any earlier one and null turns notification
     * off.
     */
    private onParamsListener mListener;

    public static CustomParams getInstance(){
        if(mInstance == null){
            mInstance = new CustomParams();
        }
        return mInstance;
    }

    public interface onParamsListener{
        void paramNotification();
    }

    public void setListener(onParamsListener listener) {
        mListener = listener;
    }

    public void sendParamNotification(){
        // Without a registered listener the notification is silently dropped.
        if(mListener != null) {
            mListener.paramNotification();
        }
    }

    //Save custom param in base
    public static void saveCustomParam(String cparam_key, String cparam_value, String cparam_measure){
        // All three parts must be non-null and non-empty; otherwise the call only logs and nothing
        // is stored.
        if(cparam_key == null || cparam_value == null || cparam_measure == null ||
                cparam_key.equals("") || cparam_value.equals("") || cparam_measure.equals("")){
            Logger.i(Tag, "one of params is empty or null", true);
            return;
        }
        Logger.i(Tag, "save custom param", true);
        // Single quotes are doubled so the values stay inside their SQL literals
        String query = "INSERT INTO cparams_table (cparam_key,cparam_value,cparam_measure) VALUES ('"+cparam_key.replace("'", "''")+"','"+cparam_value.replace("'", "''")+"','"+cparam_measure.replace("'", "''")+"')";
        SQL_DataBaseWrapper.ExecuteQuery(query);
    }

    public static void createParamsPacket(Context context, int customParamsSend){
        // Mode 4 only notifies the listener; modes 2 and 0 both start a one-time tracker run with
        // event param "0"; any other value does nothing.
        if(customParamsSend == 4){
            CustomParams.getInstance().sendParamNotification();
        }
        else if(customParamsSend == 2){
            StartSettings settings = new StartSettings(context, Tag);

            settings.setEventParam("0");
            settings.setOneTimeRequest(true);

            Commons.StartTracker(settings);
        }
        else if(customParamsSend == 0){
            StartSettings settings = new StartSettings(context, Tag);

            settings.setEventParam("0");
            settings.setOneTimeRequest(true);

            Commons.StartTracker(settings);
        }
    }

    public static long getParamsCount(){
        // Counts every stored row, including later rows that repeat a key and would be skipped
        // when the string is built.
        return SQL_DataBaseWrapper.GetCount("cparams_table");
    }

    public static void clearParamsTable(){
        String query_s = "DELETE FROM cparams_table";
        SQL_DataBaseWrapper.ExecuteQuery(query_s);
    }

    public static String getCustomParamsString(){
        String customParams = "";
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        Cursor cursor = SQL_DataBaseWrapper.GetRawValues(db, "SELECT * FROM cparams_table order by _id asc");

        if(cursor.getCount() > 0) {
            String ids = "";
            List<String> keys = new ArrayList<>();
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("cparam_key"));
                // A repeated key is skipped and its _id is not collected, so that row survives the
                // delete below. Example: rows (1,a), (2,b), (3,a) give "a#m#v|b#m#v", ids "1,2",
                // and row 3 stays for the next call.
                if(keys.contains(key)) continue;
                else keys.add(key);
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Builds the comma list for the IN clause below.
                if(ids.equals("")) ids += String.valueOf(id);
                else ids += "," + id;

                String value = cursor.getString(cursor.getColumnIndex("cparam_value"));
                String measure = cursor.getString(cursor.getColumnIndex("cparam_measure"));
                // The first segment has no leading "|", so the result never starts with a
                // separator.
                if(customParams.equals("")) customParams += key + "#" + measure + "#" + value;
                else customParams += "|" + key + "#" + measure + "#" + value;
            }
            // The cursor and the shared database handle are released before the delete, which runs
            // through ExecuteQuery.
            cursor.close();
            SQL_DataBaseManager.getInstance().closeDatabase();
            // ids is never empty here, because the first row read always has a new key.
            SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM cparams_table WHERE _id in (" + ids + ")");
        } else {
            cursor.close();
            SQL_DataBaseManager.getInstance().closeDatabase();
        }

        // Returns an empty string when the table has no rows.
        return customParams;
    }


}
