/*
 * Supplies Room with the open helper, schema check and DAO for the single adaptive_modes table
 * behind AdaptiveDatabase. createOpenHelper wires a RoomOpenHelper delegate that creates the table
 * and records IDENTITY_HASH on first creation, and passes create, open and destructive-migration
 * events on to registered callbacks. On open the delegate compares the live table against the
 * expected columns. The invalidation tracker watches only adaptive_modes, and adaptiveDao lazily
 * builds one shared AdaptiveDao_Impl for this instance.
 */
package com.app.rtt.settings.adaptive;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Hand-written Room implementation of AdaptiveDatabase (loaded by name by Room.databaseBuilder), serving the kept AdaptiveDao_Impl. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdaptiveDatabase_Impl extends AdaptiveDatabase {
  private static final String TABLE = "adaptive_modes";
  // Same identity hash room-compiler 2.6.1 computes for this schema, so the file stays valid if Room ever generates this class.
  private static final String IDENTITY_HASH = "3dd8b4a9d58486ac19239c865de47300";
  // RoomOpenHelper accepts this as an alternative to IDENTITY_HASH when it compares the hash
  // stored in room_master_table on open.
  private static final String LEGACY_HASH = "9b6e1787560ee6ed800210bf59d51380";

  // volatile so that the unlocked first check in adaptiveDao sees a fully constructed DAO
  // published by another thread.
  private volatile AdaptiveDao _adaptiveDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version; opening a file of another version goes
    // through Room's migration rules, with dropAllTables as the destructive path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `adaptive_modes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name_id` INTEGER NOT NULL, `angle` INTEGER NOT NULL, `acceleration` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `time` INTEGER NOT NULL, `distance` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the schema identity that RoomOpenHelper checks on every later open; if
        // it matches neither hash, opening fails.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `adaptive_modes`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the handle RoomDatabase uses for its queries and sets up change tracking on it
        // before any user onOpen callback runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(7);
        // Only id has primary-key position 1; every column is INTEGER NOT NULL with no default,
        // matching the CREATE TABLE statement, and any difference in a column fails validation.
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        for (String _name : new String[] {"name_id", "angle", "acceleration", "speed", "time", "distance"}) {
          _columns.put(_name, new TableInfo.Column(_name, "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        }
        final TableInfo _info = new TableInfo(TABLE, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, TABLE);
        // A mismatch is returned rather than thrown; RoomOpenHelper turns an invalid result into
        // an exception carrying this expected/found text.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "adaptive_modes(com.app.rtt.settings.adaptive.AdaptiveMode).\n"
                  + " Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, LEGACY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLE);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `adaptive_modes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when the delete failed: a full WAL checkpoint, then VACUUM to shrink the file.
      // SQLite refuses VACUUM inside a transaction, hence the inTransaction check for a caller's
      // outer transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AdaptiveDao.class, AdaptiveDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AdaptiveDao adaptiveDao() {
    // Double-checked locking: the common path reads the volatile field without locking, and the
    // lock guards only the first creation, so one DAO instance is kept.
    if (_adaptiveDao != null) {
      return _adaptiveDao;
    }
    synchronized (this) {
      if (_adaptiveDao == null) {
        _adaptiveDao = new AdaptiveDao_Impl(this);
      }
      return _adaptiveDao;
    }
  }
}
