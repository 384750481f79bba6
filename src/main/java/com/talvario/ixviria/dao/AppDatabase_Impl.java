/*
 * Supplies AppDatabase's Room plumbing. createOpenHelper hands Room a RoomOpenHelper delegate that
 * creates or drops the three tables. On open, the delegate stores the database and starts
 * invalidation tracking before any registered callback runs. createInvalidationTracker watches the
 * same TABLES list that clearAllTables empties, so DAO queries observing these tables are told
 * about changes. Each DAO accessor builds its implementation lazily, once per database instance,
 * and returns that same object afterwards.
 */
package com.talvario.ixviria.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation Room.databaseBuilder looks up for AppDatabase (the class Room's annotation
 * processor would write): the tables the DAOs' SQL uses, and one DAO instance of each kind.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Shared by invalidation tracking and clearAllTables; a table missing here would be neither
   * observed nor cleared.
   */
  private static final String[] TABLES = {"categories", "rewards", "answers"};

  /**
   * Volatile, so the unlocked first check in the accessor sees a fully built DAO published by
   * another thread.
   */
  private volatile CategoryDao _categoryDao;

  private volatile RewardDao _rewardDao;

  private volatile UserAnswersDao _userAnswersDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper calls createAllTables when it creates a new database file, and onOpen after
    // every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each table has a single-column primary key, so an insert whose clientEnquiryCd, rewardNo
        // or questionCd is already stored collides with the existing row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`clientEnquiryCd` INTEGER NOT NULL, `clientEnquiryDescr` TEXT, PRIMARY KEY(`clientEnquiryCd`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rewards` (`goalCd` INTEGER, `goalDescription` TEXT, `rewardNo` INTEGER NOT NULL, `imageCd` INTEGER, `rewardDescription` TEXT, `rewardDate` TEXT, `expiryDate` TEXT, `statusCd` INTEGER, `statusDescription` TEXT, `imageUrl` TEXT, `voucherNo` INTEGER, `voucherCd` INTEGER, `description` TEXT, `valueDescription` TEXT, `serialNo` TEXT, `redemptionUrl` TEXT, `voucher_imageUrl` TEXT, `voucherGroupCd` INTEGER, `groupDescription` TEXT, `dateClaimed` TEXT, `dateRedeemed` TEXT, PRIMARY KEY(`rewardNo`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `answers` (`questionCd` INTEGER NOT NULL, `answers` TEXT, `question` TEXT, PRIMARY KEY(`questionCd`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `categories`");
        _db.execSQL("DROP TABLE IF EXISTS `rewards`");
        _db.execSQL("DROP TABLE IF EXISTS `answers`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the callbacks run, so the database is usable by the time they see onOpen.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ixviria-app-1", "ixviria-app-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Deleting every row blocks on disk, so a call from the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file.
      // VACUUM then shrinks that file, but only when no outer transaction is still open, since
      // SQLite rejects VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CategoryDao categoryDao() {
    // Double-checked locking: once set, the DAO is returned without the lock, and the second null
    // check inside synchronized stops two threads from each creating a CategoryDao_Impl.
    if (_categoryDao != null) {
      return _categoryDao;
    }
    synchronized (this) {
      if (_categoryDao == null) {
        _categoryDao = new CategoryDao_Impl(this);
      }
      return _categoryDao;
    }
  }

  @Override
  public RewardDao rewardDao() {
    if (_rewardDao != null) {
      return _rewardDao;
    }
    synchronized (this) {
      if (_rewardDao == null) {
        _rewardDao = new RewardDao_Impl(this);
      }
      return _rewardDao;
    }
  }

  @Override
  public UserAnswersDao userAnswersDao() {
    if (_userAnswersDao != null) {
      return _userAnswersDao;
    }
    synchronized (this) {
      if (_userAnswersDao == null) {
        _userAnswersDao = new UserAnswersDao_Impl(this);
      }
      return _userAnswersDao;
    }
  }
}
