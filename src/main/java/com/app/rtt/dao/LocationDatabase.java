package com.app.rtt.dao;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** Room database "lochistory" holding the location history. */
@Database(entities = {LocationHistory.class}, version = 1, exportSchema = false)
public abstract class LocationDatabase extends RoomDatabase {
    // Room generates the body. Changing the entity's columns requires raising the version above 1.
    public abstract LocationDao locationDao();
}
