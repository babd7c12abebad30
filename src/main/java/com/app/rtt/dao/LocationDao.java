/*
 * Declares the Room queries on the locations table named in SQL_DataBaseManager. They read whole
 * LocationHistory rows or column subsets into LocationFull, insert, update and delete rows, and
 * prune rows by date. They also compute speed and altitude statistics for rows at or after a given
 * timestamp. Room fills result objects by matching column names or aliases to field names.
 */
package com.app.rtt.dao;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.app.sqlwrapper.SQL_DataBaseManager;

import java.util.List;

@Dao
public interface LocationDao {

    /**
     * Filled from the column lists of getValidAfterDate and getAllAfterDate; each field name must
     * equal a selected column name, and id is bound to the _ID column through ColumnInfo.
     */
    class LocationFull{
        @ColumnInfo(name = SQL_DataBaseManager._ID)
        public long id;
        public double latitude;
        public double longitude;
        public long date;
        public double altitude;
        public double speed;
        public boolean isValid;
        public boolean isStart;
        public double azimtuh;
        public double maxSpeed;
        public double maxAlt;
    };

    /**
     * Filled by getMaxValues, whose SQL aliases carry exactly these field names.
     */
    class MaxMinValues{
        public double maxSpeed;
        public double maxAltitude;
        public double avgSpeed;
        public double avgAltitude;
        public double minAltitude;

        @NonNull
        @Override
        public String toString() {
            return "MaxMinValues{" +
                    "maxSpeed=" + maxSpeed +
                    ", maxAltitude=" + maxAltitude +
                    ", avgSpeed=" + avgSpeed +
                    ", avgAltitude=" + avgAltitude +
                    ", minAltitude=" + minAltitude +
                    '}';
        }
    };


    /**
     * Returns rows in no guaranteed order, since the query has no ORDER BY.
     */
    @Query("SELECT * FROM " + SQL_DataBaseManager.TABLE_LOCATIONS)
    public List<LocationHistory> getAll();

    @Query("SELECT "+SQL_DataBaseManager._ID+","+SQL_DataBaseManager.LATITUDE+","+SQL_DataBaseManager.LONGITUDE+","+SQL_DataBaseManager.DATE
            +","+SQL_DataBaseManager.ALTITUDE+","+SQL_DataBaseManager.SPEED+","+SQL_DataBaseManager.AZIMUTH+","+SQL_DataBaseManager.isVALID+","+SQL_DataBaseManager.isSTART+","+SQL_DataBaseManager.MAXSPEED+","+SQL_DataBaseManager.MAXALTITUDE+" FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE _id = :id")
    public LocationHistory getById(long id);


    /**
     * Keeps only rows flagged valid with date at or after the argument, ordered by _id (insert
     * order) rather than by date.
     */
    @Query("SELECT "+SQL_DataBaseManager._ID+","+SQL_DataBaseManager.LATITUDE+","+SQL_DataBaseManager.LONGITUDE+","+SQL_DataBaseManager.DATE
            +","+SQL_DataBaseManager.ALTITUDE+","+SQL_DataBaseManager.SPEED+","+SQL_DataBaseManager.AZIMUTH+","+SQL_DataBaseManager.isVALID+","+SQL_DataBaseManager.isSTART+","+SQL_DataBaseManager.MAXSPEED+","+SQL_DataBaseManager.MAXALTITUDE+" FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and "+SQL_DataBaseManager.isVALID+" = 1 order by "+SQL_DataBaseManager._ID+" ASC")
    public List<LocationFull> getValidAfterDate(long date);

    /**
     * Same columns and order as getValidAfterDate, but invalid rows are included too.
     */
    @Query("SELECT "+SQL_DataBaseManager._ID+","+SQL_DataBaseManager.LATITUDE+","+SQL_DataBaseManager.LONGITUDE+","+SQL_DataBaseManager.DATE
            +","+SQL_DataBaseManager.ALTITUDE+","+SQL_DataBaseManager.SPEED+","+SQL_DataBaseManager.AZIMUTH+","+SQL_DataBaseManager.isVALID+","+SQL_DataBaseManager.isSTART+","+SQL_DataBaseManager.MAXSPEED+","+SQL_DataBaseManager.MAXALTITUDE+" FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date order by "+SQL_DataBaseManager._ID+" ASC")
    public List<LocationFull> getAllAfterDate(long date);

    @Query("SELECT COUNT(*) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS + " WHERE date >= :date")
    public int getCountAfterDate(long date);

    /**
     * The first row is the one with the smallest _id; null when the table is empty.
     */
    @Query("SELECT * FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE _id in(select min(_id) from "+ SQL_DataBaseManager.TABLE_LOCATIONS+") LIMIT 1")
    public LocationHistory getFirstLocation();

    /**
     * The last row is the one with the largest _id, not the latest date.
     */
    @Query("SELECT * FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE _id in(select max(_id) from "+ SQL_DataBaseManager.TABLE_LOCATIONS+") LIMIT 1")
    public LocationHistory getLastLocation();

    /**
     * Returns any row with isStart set and a positive date, or null if there is none; callers test
     * the result for null.
     */
    @Query("SELECT * FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date > 0 and isStart = 1 LIMIT 1")
    public LocationHistory hasLocationStarted();

    @Query("DELETE FROM " + SQL_DataBaseManager.TABLE_LOCATIONS)
    public void deleteAll();

    /**
     * The date is strictly before the argument; the return value is the number of rows deleted.
     */
    @Query("DELETE FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date < :date")
    int deleteDateBefore(long date);

    @Insert
    public void insert(LocationHistory loc);

    @Update
    public void update(LocationHistory loc);

    @Delete
    public void delete(LocationHistory location);

    /**
     * A MAX over no matching rows is SQL NULL, which the primitive double return reads as 0.
     */
    @Query("SELECT MAX(maxSpeed) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and maxSpeed > 0")
    public double getMaxSpeed(long date);

    @Query("SELECT MAX(maxAlt) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and maxAlt > 0")
    public double getMaxAltitude(long date);

    /**
     * Only rows with speed above 3.6 and the valid flag count, so this average can be 0 even when
     * getMaxSpeed is positive.
     */
    @Query("SELECT AVG(maxSpeed) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and maxSpeed > 0 and speed > 3.6 and isValid = 1")
    public double getAvgSpeed(long date);

    /**
     * Zero or negative altitudes and invalid rows are left out of the average.
     */
    @Query("SELECT AVG(altitude) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and altitude > 0 and isValid = 1")
    public double getAvgAltitude(long date);

    @Query("SELECT MIN(altitude) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and altitude > 0 and isValid = 1")
    public double getMinAltitude(long date);

    /**
     * The outer MAX and AVG use the outer filter (speed above 3.6, valid, maxSpeed above 0), so
     * maxAltitude here can differ from getMaxAltitude. Example: a valid row with maxAlt 500 and
     * speed 2 counts in getMaxAltitude but not here. The two subselects reuse :date with their own
     * altitude filters.
     */
    @Query("SELECT MAX(maxSpeed) as maxSpeed, MAX(maxAlt) as maxAltitude, AVG(maxSpeed) as avgSpeed, (SELECT AVG(altitude) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and altitude > 0 and isValid = 1) as avgAltitude," +
            " (SELECT MIN(altitude) FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and altitude > 0 and isValid = 1) as minAltitude FROM " + SQL_DataBaseManager.TABLE_LOCATIONS+" WHERE date >= :date and maxSpeed > 0 and speed > 3.6 and isValid = 1")
    public MaxMinValues getMaxValues(long date);



}
