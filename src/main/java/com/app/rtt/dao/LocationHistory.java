/*
 * Maps one row of the location table to Room. Each public field becomes the column whose name
 * comes from a SQL_DataBaseManager constant, so the table and column names match the code that
 * uses that manager. FragmentOdometr observes this same table by that name.
 */
package com.app.rtt.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.app.sqlwrapper.SQL_DataBaseManager;

/** One stored location point (Room entity of the location history table). */
@Entity(tableName = SQL_DataBaseManager.TABLE_LOCATIONS)
public class LocationHistory {

    /**
     * With autoGenerate, Room treats an id of 0 as unset on insert, so a new object gets the next
     * rowid instead of replacing an existing row.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = SQL_DataBaseManager._ID)
    public long id;

    @ColumnInfo(name = SQL_DataBaseManager.LATITUDE)
    public double latitude;

    @ColumnInfo(name = SQL_DataBaseManager.LONGITUDE)
    public double longitude;

    @ColumnInfo(name = SQL_DataBaseManager.DATE)
    public long date;

    @ColumnInfo(name = SQL_DataBaseManager.ALTITUDE)
    public double altitude;

    @ColumnInfo(name = SQL_DataBaseManager.SPEED)
    public double speed;

    @ColumnInfo(name = SQL_DataBaseManager.AZIMUTH)
    public double azimuth;

    @ColumnInfo(name = SQL_DataBaseManager.isVALID)
    public boolean isValid;

    @ColumnInfo(name = SQL_DataBaseManager.isSTART)
    public boolean isStart;

    @ColumnInfo(name = SQL_DataBaseManager.MAXSPEED)
    public double maxSpeed;

    @ColumnInfo(name = SQL_DataBaseManager.MAXALTITUDE)
    public double maxAlt;
}
