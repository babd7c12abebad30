/*
 * Room data access for the adaptive_modes table: single-row insert, update and delete, plus
 * queries for all rows, one row by id, deleting everything and counting.
 */
package com.app.rtt.settings.adaptive;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/** DAO of the adaptive_modes table; implemented by the kept AdaptiveDao_Impl. */
@Dao
public interface AdaptiveDao {
    /**
     * On a conflicting row the existing one is replaced instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AdaptiveMode adaptiveMode);

    @Delete
    void delete(AdaptiveMode adaptiveMode);

    @Update
    void update(AdaptiveMode adaptiveMode);

    @Query("DELETE FROM adaptive_modes")
    void deleteAll();

    @Query("SELECT * FROM adaptive_modes")
    List<AdaptiveMode> getAll();

    /**
     * Room returns null when no row has this id.
     */
    @Query("SELECT * FROM adaptive_modes WHERE id = :id")
    AdaptiveMode getById(long id);

    @Query("SELECT count(*) FROM adaptive_modes")
    int count();
}
