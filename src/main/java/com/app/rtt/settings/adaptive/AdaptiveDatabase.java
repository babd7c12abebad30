package com.app.rtt.settings.adaptive;

import androidx.room.RoomDatabase;

/** Room database of the adaptive modes; no @Database, its implementation is the hand-written AdaptiveDatabase_Impl. */
public abstract class AdaptiveDatabase extends RoomDatabase {
    /**
     * Room returns the DAO cached by AdaptiveDatabase_Impl, created once per database.
     */
    public abstract AdaptiveDao adaptiveDao();
}
