/*
 * Stores and reads adaptive mode rows in the adaptive_modes table through the Room library, on the
 * RoomDatabase passed to the constructor. The constructor builds one statement adapter for each
 * kind of write. Insert, delete and update each open a transaction, hand the object to their
 * adapter and mark success before ending it, so an exception ends the transaction without
 * committing. The three readers run a query, copy each row's seven columns onto a new
 * AdaptiveMode, and close the cursor and release the query in a finally block.
 */
package com.app.rtt.settings.adaptive;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdaptiveDao_Impl implements AdaptiveDao {
  // Every statement runs on this database, and it also supplies the transaction calls that each
  // write wraps around its adapter.
  private final RoomDatabase __db;

  // Used by insert; it writes all seven columns in one statement.
  private final EntityInsertionAdapter<AdaptiveMode> __insertionAdapterOfAdaptiveMode;

  private final EntityDeletionOrUpdateAdapter<AdaptiveMode> __deletionAdapterOfAdaptiveMode;

  private final EntityDeletionOrUpdateAdapter<AdaptiveMode> __updateAdapterOfAdaptiveMode;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AdaptiveDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns an id of 0 into NULL, so an object whose id is 0 is not stored under id
    // 0. With OR REPLACE, a nonzero id that already exists overwrites that row instead of failing.
    this.__insertionAdapterOfAdaptiveMode = new EntityInsertionAdapter<AdaptiveMode>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `adaptive_modes` (`id`,`name_id`,`angle`,`acceleration`,`speed`,`time`,`distance`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdaptiveMode value) {
        // Bind indexes follow the column order in the query: 1 is id and 7 is distance.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getNameId());
        stmt.bindLong(3, value.getAngle());
        stmt.bindLong(4, value.getAcceleration());
        stmt.bindLong(5, value.getSpeed());
        stmt.bindLong(6, value.getTime());
        stmt.bindLong(7, value.getDistance());
      }
    };
    // Matches on id alone, so the object's other fields do not affect which row is removed. If no
    // row has that id, nothing is deleted.
    this.__deletionAdapterOfAdaptiveMode = new EntityDeletionOrUpdateAdapter<AdaptiveMode>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `adaptive_modes` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdaptiveMode value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // OR ABORT makes a constraint failure abort the statement with an exception, rather than
    // replacing or ignoring rows.
    this.__updateAdapterOfAdaptiveMode = new EntityDeletionOrUpdateAdapter<AdaptiveMode>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `adaptive_modes` SET `id` = ?,`name_id` = ?,`angle` = ?,`acceleration` = ?,`speed` = ?,`time` = ?,`distance` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdaptiveMode value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getNameId());
        stmt.bindLong(3, value.getAngle());
        stmt.bindLong(4, value.getAcceleration());
        stmt.bindLong(5, value.getSpeed());
        stmt.bindLong(6, value.getTime());
        stmt.bindLong(7, value.getDistance());
        // Parameter 8 fills the WHERE clause with the same id as parameter 1, so an update never
        // changes a row's id. It matches nothing if that id is absent.
        stmt.bindLong(8, value.getId());
      }
    };
    // Reused across deleteAll calls through acquire and release, instead of being compiled on each
    // call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM adaptive_modes";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AdaptiveMode adaptiveMode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdaptiveMode.insert(adaptiveMode);
      // Reached only when the adapter did not throw; endTransaction then commits, and otherwise it
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AdaptiveMode adaptiveMode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdaptiveMode.handle(adaptiveMode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AdaptiveMode adaptiveMode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAdaptiveMode.handle(adaptiveMode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally block after the transaction
    // ends, so the shared statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<AdaptiveMode> getAll() {
    final String _sql = "SELECT * FROM adaptive_modes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, and the cursor is read to the end on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so a missing column throws here rather than reading the wrong
      // field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameId = CursorUtil.getColumnIndexOrThrow(_cursor, "name_id");
      final int _cursorIndexOfAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "angle");
      final int _cursorIndexOfAcceleration = CursorUtil.getColumnIndexOrThrow(_cursor, "acceleration");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      // Sized by the row count; with no rows the method returns an empty list, not null.
      final List<AdaptiveMode> _result = new ArrayList<AdaptiveMode>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AdaptiveMode _item;
        _item = new AdaptiveMode();
        final int _tmpId;
        // Every column is read with getInt and passed to an int setter, although writes bind the
        // values as long.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpNameId;
        _tmpNameId = _cursor.getInt(_cursorIndexOfNameId);
        _item.setNameId(_tmpNameId);
        final int _tmpAngle;
        _tmpAngle = _cursor.getInt(_cursorIndexOfAngle);
        _item.setAngle(_tmpAngle);
        final int _tmpAcceleration;
        _tmpAcceleration = _cursor.getInt(_cursorIndexOfAcceleration);
        _item.setAcceleration(_tmpAcceleration);
        final int _tmpSpeed;
        _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final int _tmpDistance;
        _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
        _item.setDistance(_tmpDistance);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AdaptiveMode getById(final long id) {
    final String _sql = "SELECT * FROM adaptive_modes WHERE id = ?";
    // One bind slot, for the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameId = CursorUtil.getColumnIndexOrThrow(_cursor, "name_id");
      final int _cursorIndexOfAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "angle");
      final int _cursorIndexOfAcceleration = CursorUtil.getColumnIndexOrThrow(_cursor, "acceleration");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final AdaptiveMode _result;
      // Only the first row is read; when no row has the id, the result is null.
      if (_cursor.moveToFirst()) {
        _result = new AdaptiveMode();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpNameId;
        _tmpNameId = _cursor.getInt(_cursorIndexOfNameId);
        _result.setNameId(_tmpNameId);
        final int _tmpAngle;
        _tmpAngle = _cursor.getInt(_cursorIndexOfAngle);
        _result.setAngle(_tmpAngle);
        final int _tmpAcceleration;
        _tmpAcceleration = _cursor.getInt(_cursorIndexOfAcceleration);
        _result.setAcceleration(_tmpAcceleration);
        final int _tmpSpeed;
        _tmpSpeed = _cursor.getInt(_cursorIndexOfSpeed);
        _result.setSpeed(_tmpSpeed);
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final int _tmpDistance;
        _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
        _result.setDistance(_tmpDistance);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT count(*) FROM adaptive_modes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) yields one row; the 0 fallback covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are listed, since every column is read as an int.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
