/*
 * Keeps an in-memory list of schedule items, each with its own list of times, and mirrors it in
 * two SQLite tables: shedulers holds the items and times holds their rows, linked by tm_sc_id.
 * loadSchedules reads both tables on a new thread, puts the result into items under the list's
 * lock, then posts an optional callback to the main thread. The rewrite methods also run on a new
 * thread: they drop and recreate both tables, then insert every item afresh. writeItem, writeTime,
 * deleteTime and deleteItem work on a database handle the caller has already opened.
 */
package com.app.rtt.settings.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.gson.annotations.Expose;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class Schedule
{

    /**
     * The same list object is both the data and the lock for every synchronized block here;
     * loadSchedules refills it in place rather than assigning a new list, so a reference returned
     * by getItems stays current after a reload.
     */
    @Config(description = "Расписание запусков приложения. Список ArrayList, хранится в БД",
            fieldType = "list",
            serializedName = "schedules")
    @ResName("pref_item_schedule")
    private ArrayList<ScheduleItem> items;


    @Expose
    private Context context;

    @Expose
    private SharedPreferences preferences;


    /**
     * A null preferences falls back to the default shared preferences of context. items must exist
     * before loadSchedules starts, because the loader thread locks it and fills it.
     */
    public Schedule(Context context, SharedPreferences preferences)
    {
        this.context = context;
        this.preferences = preferences == null ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        items = new ArrayList<>();

        // Loading is asynchronous, so items may still be empty when the constructor returns.
        loadSchedules( null);
    }

    public Schedule(Context context)
    {
        this(context, null);
    }


    /**
     * The live list; callers that read or edit it while a load or save may run synchronize on it.
     */
    public ArrayList<ScheduleItem> getItems()
    {
        return items;
    }


    /**
     * Replaces the list object itself, so synchronized blocks that run afterwards lock the new
     * list, and a list obtained earlier from getItems is no longer the one loaded or saved.
     */
    public void setItems(ArrayList<ScheduleItem> items)
    {
        this.items = items;
    }


    /**
     * On a new thread, opens the database and reads every shedulers row, then attaches the times
     * rows whose tm_sc_id equals that row's _id, in cursor order. A null callback means nothing is
     * notified; otherwise onLoaded runs on the main thread after the database is closed.
     */
    public void loadSchedules(final OnScheduleItemsLoaded callback)
    {
        Thread thread = new Thread(() ->
        {
            SQLiteDatabase mDataBase = SQL_DataBaseManager.getInstance().openDatabase();
            Cursor cursorSched = mDataBase.rawQuery("SELECT * FROM shedulers", null);

            // Rows are read into a new list that replaces the contents of items under its lock,
            // so readers that hold the lock see the old or the new list, never a partial one.
            ArrayList<ScheduleItem> loaded = new ArrayList<>();

            // With a null cursor nothing is read, and items is still cleared to an empty list
            // below.
            if (cursorSched != null)
            {
                try
                {
                    while(cursorSched.moveToNext())
                    {
                        // Only _id is looked up with getColumnIndexOrThrow; sc_state and sc_empty
                        // become the item's status and empty fields.
                        ScheduleItem item = new ScheduleItem(
                                cursorSched.getInt(cursorSched.getColumnIndexOrThrow("_id")),
                                cursorSched.getString(cursorSched.getColumnIndex("sc_name")),
                                cursorSched.getString(cursorSched.getColumnIndex("sc_days")),
                                cursorSched.getInt(cursorSched.getColumnIndex("sc_state")),
                                cursorSched.getInt(cursorSched.getColumnIndex("sc_empty"))
                        );

                        // This is one extra query for each schedule row, so three schedules give
                        // three time queries; each time cursor is closed before the next schedule
                        // is read.
                        Cursor cursorTime = mDataBase.rawQuery("SELECT * FROM times WHERE tm_sc_id= '" + item.getId() + "'", null);
                        ArrayList<Time> times = new ArrayList<>();

                        while(cursorTime.moveToNext())
                        {
                            times.add(new Time(
                                    cursorTime.getInt(cursorTime.getColumnIndex("_id")),
                                    cursorTime.getString(cursorTime.getColumnIndex("tm_time")),
                                    cursorTime.getInt(cursorTime.getColumnIndex("tm_action")),
                                    cursorTime.getInt(cursorTime.getColumnIndex("tm_state")),
                                    cursorTime.getInt(cursorTime.getColumnIndex("tm_empty"))
                            ));
                        }

                        cursorTime.close();

                        item.setTimes(times);
                        loaded.add(item);
                    }
                }
                catch (SQLException ex)
                {
                    // A SQLException stops the loop, and items gets whatever rows were read
                    // before the failure.
                    Logger.e("Schedules", "", ex, true);
                }

                cursorSched.close();
            }

            synchronized (items)
            {
                items.clear();
                items.addAll(loaded);
            }

            SQL_DataBaseManager.getInstance().closeDatabase();

            // The callback is posted only after items has been replaced and the database closed,
            // so code in onLoaded sees the new list.
            if (callback != null)
                new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded());
        });
        thread.start();
    }


    /**
     * Drops both tables and creates them empty, which discards every stored schedule and time. It
     * runs through SQL_DataBaseWrapper rather than through a handle passed in, and times is
     * handled before shedulers at each step.
     */
    public static void recreateTables()
    {
        SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS times");
        SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS shedulers");

        SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS times( _id integer primary key autoincrement, tm_sc_id integer not null, tm_time text not null, tm_action integer not null, tm_state tinyint not null, tm_empty tinyint not null);");
        SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS shedulers( _id integer primary key autoincrement, sc_name text not null, sc_days text not null, sc_state tinyint not null, sc_empty tinyint not null);");
    }


    /**
     * Writes every item into the freshly recreated, empty tables: ids kept from an earlier load
     * are cleared, so writeItem inserts every schedule and time.
     */
    private void insertAllItems(SQLiteDatabase mDataBase)
    {
        synchronized (items)
        {
            for(ScheduleItem item: items)
            {
                item.setId(0);
                for (Time time : item.getTimes())
                    time.setId(0);
                writeItem(mDataBase, item);
            }
        }
    }


    /**
     * Returns at once; the tables are recreated before insertAllItems runs, so the old rows are
     * gone and the inserts cannot duplicate them.
     */
    public void rewriteAllToDatabase()
    {
        Thread thr = new Thread(() ->
        {
            SQLiteDatabase mDataBase = SQL_DataBaseManager.getInstance().openDatabase();

            recreateTables();

            insertAllItems(mDataBase);

            SQL_DataBaseManager.getInstance().closeDatabase();
        });
        thr.start();
    }


    /**
     * Same rewrite as above, but here the callback runs on the background thread itself and is not
     * posted to the main thread as in loadSchedules.
     */
    public void rewriteAllToDatabase(final OnScheduleItemsLoaded callback)
    {
        Thread thr = new Thread(() ->
        {
            SQLiteDatabase mDataBase = SQL_DataBaseManager.getInstance().openDatabase();

            recreateTables();

            insertAllItems(mDataBase);

            SQL_DataBaseManager.getInstance().closeDatabase();

            if (callback != null)
                callback.onLoaded();
        });
        thr.start();
    }


    /**
     * Inserts when the id is 0 and stores the new row id in the item; otherwise it updates the row
     * with that id. The times are written next, using the item's id as tm_sc_id, so the times of a
     * new item link to the id just assigned. SQLiteDatabase.insert returns -1 on failure, and that
     * value then becomes the item's id. Returns the id the item holds at the end.
     */
    public int writeItem(SQLiteDatabase mDataBase, final ScheduleItem scheduleItem)
    {
        ContentValues values = new ContentValues();

        values.put("sc_name", scheduleItem.getName());
        values.put("sc_days", scheduleItem.getDays());
        values.put("sc_state", scheduleItem.getStatus());
        values.put("sc_empty", scheduleItem.getEmpty());

        //Новый объект пишем в базу через insert, иначе обновляем
        if (scheduleItem.getId() == 0)
            scheduleItem.setId((int) mDataBase.insert("shedulers", null, values));
        else
            mDataBase.update("shedulers", values, "_id = " + scheduleItem.getId(), null);

        Logger.v("WriteToDatabase", "Write schedule: id = " + scheduleItem.getId() + " name = " + scheduleItem.getName(), false);

        //Еще раз пишем все ее времена
        for (Time time : scheduleItem.getTimes())
            writeTime(mDataBase, time, scheduleItem.getId());

        return scheduleItem.getId();
    }


    /**
     * Chooses insert or update by id as writeItem does. tm_sc_id is written on both paths, so an
     * update also sets which schedule the time belongs to. Returns the time's id after the write.
     */
    public int writeTime(SQLiteDatabase mDataBase, final Time time, int scheduleId)
    {
        ContentValues values = new ContentValues();

        values.put("tm_sc_id", scheduleId);
        values.put("tm_time", time.getTime());
        values.put("tm_action", time.getEvent());
        values.put("tm_state", time.getStatus());
        values.put("tm_empty", time.getEmpty());

        if(time.getId() == 0)
            time.setId((int) mDataBase.insert("times", null, values));
        else
            mDataBase.update("times", values, "_id = " + time.getId(), null);

        Logger.v("WriteToDatabase", "Write schedule times: id = " + time.getId() + " time = " + time.getTime(), false);

        return time.getId();
    }


    /**
     * Removes only the stored row with this id; the Time object and any in-memory list that holds
     * it are left unchanged.
     */
    public void deleteTime(SQLiteDatabase mDataBase, final Time time)
    {
        mDataBase.delete("times", "_id = " + time.getId(), null);

        Logger.v("WriteToDatabase", "Delete schedule times: id = " + time.getId() + " time = " + time.getTime(), false);
    }


    /**
     * Deletes the child times rows by tm_sc_id first, then the schedule row. An item whose id is
     * still 0 matches no rows, because autoincrement ids start at 1. The in-memory list is not
     * touched.
     */
    public void deleteItem(SQLiteDatabase mDataBase, final ScheduleItem item)
    {
        mDataBase.delete("times", "tm_sc_id = " + item.getId(), null);

        Logger.v("WriteToDatabase", "Delete schedule times for sc id = " + item.getId(), false);

        mDataBase.delete("shedulers", "_id = " + item.getId(), null);
    }


    /**
     * Starts the asynchronous full rewrite and returns before anything is written.
     */
    public void saveParams()
    {
        rewriteAllToDatabase();
    }


    /**
     * Checks for status 0, which the field description calls active; 1 is pause.
     */
    public boolean isActivePresent()
    {
        synchronized (items)
        {
            // Returns on the first item with status 0; an empty list gives false. The statuses of
            // the times are not checked.
            for(ScheduleItem item: items)
                if (item.getStatus() == 0)
                    return true;
        }

        return false;
    }


    /**
     * Takes no arguments; the outcome is read from items.
     */
    public interface OnScheduleItemsLoaded
    {
        void onLoaded();
    }


    /**
     * Holds one shedulers row plus its time rows. An id of 0 is what writeItem treats as not yet
     * stored, and it then inserts instead of updating.
     */
    public static class ScheduleItem
    {

        @Expose
        private int id;

        @Config(description = "Название расписания",
                fieldType = "string",
                serializedName = "name",
                minLength = 1)
        private String name;

        /**
         * Stored and written exactly as given; this class does not check the seven-character mask.
         */
        @Config(description = "Дни недели, когда происходит запуск. Маска: 1011000. 1 - запуск; 0 - пропуск дня",
                fieldType = "string",
                serializedName = "days",
                minLength = 7)
        private String days;

        @Config(description = "Статус запуска: 0 - активен; 1 - пауза",
                fieldType = "int",
                serializedName = "status")
        private int status;

        /**
         * Starts empty in the constructor, is replaced by loadSchedules through setTimes, and is
         * walked by writeItem and insertAllItems.
         */
        private ArrayList<Time> times;

        @Expose
        private int empty;


        public ScheduleItem(int id, String name, String days, int status, int empty)
        {
            this.id = id;
            this.name = name;
            this.days = days;
            this.status = status;
            this.empty = empty;

            times = new ArrayList<>();
        }


        public int getId()
        {
            return id;
        }


        public void setId(int id)
        {
            this.id = id;
        }


        public String getName()
        {
            return name;
        }


        public void setName(String name)
        {
            this.name = name;
        }


        public String getDays()
        {
            return days;
        }


        public void setDays(String days)
        {
            this.days = days;
        }


        public int getStatus()
        {
            return status;
        }


        public void setStatus(int status)
        {
            this.status = status;
        }


        public ArrayList<Time> getTimes()
        {
            return times;
        }


        public void setTimes(ArrayList<Time> times)
        {
            this.times = times;
        }


        public int getEmpty()
        {
            return empty;
        }


        public void setEmpty(int empty)
        {
            this.empty = empty;
        }
    }


    /**
     * Holds one times row. The owning schedule's id is not kept in this object; writeTime receives
     * it as scheduleId. An id of 0 leads writeTime to insert.
     */
    public static class Time
    {

        @Expose
        private int id;

        @Config(description = "Время запуска",
                fieldType = "string",
                serializedName = "time")
        private String time;

        /**
         * Read from and written to the tm_action column.
         */
        @Config(description = "Код события: 3000 - старт в постоянном; 3001 - старт в экономичном; 3002 - стоп; 3003 - отправить даные; 3004 - однократная отправка на сайт; 3005 - однократная отправка смс; 3006 - проверка состояния",
                fieldType = "int",
                serializedName = "event")
        private int event;

        @Config(description = "Статус запуска: 0 - активен; 1 - пауза",
                fieldType = "int",
                serializedName = "status")
        private int status;

        @Expose
        private int empty;


        public Time(int id, String time, int event, int status, int empty)
        {
            this.id = id;
            this.time = time;
            this.event = event;
            this.status = status;
            this.empty = empty;
        }


        public int getId()
        {
            return id;
        }


        public void setId(int id)
        {
            this.id = id;
        }


        public String getTime()
        {
            return time;
        }


        public void setTime(String time)
        {
            this.time = time;
        }


        public int getEvent()
        {
            return event;
        }


        public void setEvent(int event)
        {
            this.event = event;
        }


        public int getStatus()
        {
            return status;
        }


        public void setStatus(int status)
        {
            this.status = status;
        }


        public int getEmpty()
        {
            return empty;
        }


        public void setEmpty(int empty)
        {
            this.empty = empty;
        }
    }
}
