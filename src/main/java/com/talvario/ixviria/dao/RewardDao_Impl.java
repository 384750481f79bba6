/*
 * Maps `Current` objects to and from the `rewards` table and flattens each nested `VoucherDetails`
 * into columns 11 to 21 of the same row. The constructor builds three statement holders on the
 * shared database, all with matching column order: an insert-or-replace adapter, an update adapter
 * keyed by `rewardNo`, and a reusable delete-all statement. Each write method opens a transaction
 * and marks it successful only after the statement runs, so a thrown exception rolls back the
 * whole call. `getAll` returns a `Flowable` that re-runs `SELECT * FROM rewards` whenever Room
 * reports the `rewards` table changed, rebuilding every `Current` from the cursor.
 */
package com.talvario.ixviria.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.api.response.VoucherDetails;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-style DAO whose state is fixed at construction: the database and three statement holders
 * that every call shares.
 */
public final class RewardDao_Impl implements RewardDao {
  /**
   * Source of transactions for the write methods and of the cursor for `getAll`, and the owner of
   * every statement built below.
   */
  private final RoomDatabase __db;

  /**
   * Binds one `Current` into the 21-placeholder INSERT; `insert` runs it once per list element.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCurrent;

  /**
   * Binds one `Current` into the UPDATE, using its `rewardNo` both as a column value and as the
   * row key.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCurrent;

  /**
   * Compiled once and handed out through acquire/release, so `deleteAll` must return it after each
   * use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RewardDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCurrent = new EntityInsertionAdapter<Current>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here fixes the bind indices below: top-level fields take 1 to 10 and
        // voucher fields take 11 to 21. The voucher image goes in `voucher_imageUrl` so it does
        // not clash with the top-level `imageUrl` column. On a uniqueness conflict, the existing
        // row is replaced rather than the insert failing.
        return "INSERT OR REPLACE INTO `rewards`(`goalCd`,`goalDescription`,`rewardNo`,`imageCd`,`rewardDescription`,`rewardDate`,`expiryDate`,`statusCd`,`statusDescription`,`imageUrl`,`voucherNo`,`voucherCd`,`description`,`valueDescription`,`serialNo`,`redemptionUrl`,`voucher_imageUrl`,`voucherGroupCd`,`groupDescription`,`dateClaimed`,`dateRedeemed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Current value) {
        // Each boxed field is checked for null and bound as SQL NULL instead of being unboxed,
        // which would throw. Numeric fields bound with `bindLong` are read back with `getInt` in
        // `getAll`.
        if (value.goalCd == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.goalCd);
        }
        if (value.goalDescription == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.goalDescription);
        }
        if (value.rewardNo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.rewardNo);
        }
        if (value.imageCd == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.imageCd);
        }
        if (value.rewardDescription == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.rewardDescription);
        }
        if (value.rewardDate == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.rewardDate);
        }
        if (value.expiryDate == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.expiryDate);
        }
        if (value.statusCd == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.statusCd);
        }
        if (value.statusDescription == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.statusDescription);
        }
        if (value.imageUrl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.imageUrl);
        }
        // If the voucher is null, all eleven voucher columns are stored as NULL. `getAll` reads an
        // all-NULL group back as a null voucher. So a non-null `VoucherDetails` whose fields are
        // all null also comes back as null.
        final VoucherDetails _tmpVoucherDetails = value.voucherDetails;
        if (_tmpVoucherDetails != null) {
          if (_tmpVoucherDetails.voucherNo == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindLong(11, _tmpVoucherDetails.voucherNo);
          }
          if (_tmpVoucherDetails.voucherCd == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmpVoucherDetails.voucherCd);
          }
          if (_tmpVoucherDetails.description == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpVoucherDetails.description);
          }
          if (_tmpVoucherDetails.valueDescription == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpVoucherDetails.valueDescription);
          }
          if (_tmpVoucherDetails.serialNo == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpVoucherDetails.serialNo);
          }
          if (_tmpVoucherDetails.redemptionUrl == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpVoucherDetails.redemptionUrl);
          }
          if (_tmpVoucherDetails.imageUrl == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpVoucherDetails.imageUrl);
          }
          if (_tmpVoucherDetails.voucherGroupCd == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindLong(18, _tmpVoucherDetails.voucherGroupCd);
          }
          if (_tmpVoucherDetails.groupDescription == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpVoucherDetails.groupDescription);
          }
          if (_tmpVoucherDetails.dateClaimed == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpVoucherDetails.dateClaimed);
          }
          if (_tmpVoucherDetails.dateRedeemed == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpVoucherDetails.dateRedeemed);
          }
        } else {
          // Every one of placeholders 11 to 21 still gets a value when there is no voucher, so the
          // statement's full parameter list is always bound.
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
      }
    };
    // UPDATE OR ABORT: a constraint violation aborts this statement, and the exception reaches
    // `update`, whose transaction then rolls back.
    this.__updateAdapterOfCurrent = new EntityDeletionOrUpdateAdapter<Current>(__db) {
      @Override
      public String createQuery() {
        // The 22nd placeholder is the WHERE key; only rows whose `rewardNo` equals the entity's
        // are changed.
        return "UPDATE OR ABORT `rewards` SET `goalCd` = ?,`goalDescription` = ?,`rewardNo` = ?,`imageCd` = ?,`rewardDescription` = ?,`rewardDate` = ?,`expiryDate` = ?,`statusCd` = ?,`statusDescription` = ?,`imageUrl` = ?,`voucherNo` = ?,`voucherCd` = ?,`description` = ?,`valueDescription` = ?,`serialNo` = ?,`redemptionUrl` = ?,`voucher_imageUrl` = ?,`voucherGroupCd` = ?,`groupDescription` = ?,`dateClaimed` = ?,`dateRedeemed` = ? WHERE `rewardNo` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Current value) {
        // Indices 1 to 21 repeat the insertion adapter's binding exactly, so both statements write
        // the same columns from the same fields.
        if (value.goalCd == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.goalCd);
        }
        if (value.goalDescription == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.goalDescription);
        }
        if (value.rewardNo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.rewardNo);
        }
        if (value.imageCd == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.imageCd);
        }
        if (value.rewardDescription == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.rewardDescription);
        }
        if (value.rewardDate == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.rewardDate);
        }
        if (value.expiryDate == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.expiryDate);
        }
        if (value.statusCd == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.statusCd);
        }
        if (value.statusDescription == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.statusDescription);
        }
        if (value.imageUrl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.imageUrl);
        }
        final VoucherDetails _tmpVoucherDetails = value.voucherDetails;
        if (_tmpVoucherDetails != null) {
          if (_tmpVoucherDetails.voucherNo == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindLong(11, _tmpVoucherDetails.voucherNo);
          }
          if (_tmpVoucherDetails.voucherCd == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindLong(12, _tmpVoucherDetails.voucherCd);
          }
          if (_tmpVoucherDetails.description == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpVoucherDetails.description);
          }
          if (_tmpVoucherDetails.valueDescription == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpVoucherDetails.valueDescription);
          }
          if (_tmpVoucherDetails.serialNo == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpVoucherDetails.serialNo);
          }
          if (_tmpVoucherDetails.redemptionUrl == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpVoucherDetails.redemptionUrl);
          }
          if (_tmpVoucherDetails.imageUrl == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpVoucherDetails.imageUrl);
          }
          if (_tmpVoucherDetails.voucherGroupCd == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindLong(18, _tmpVoucherDetails.voucherGroupCd);
          }
          if (_tmpVoucherDetails.groupDescription == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpVoucherDetails.groupDescription);
          }
          if (_tmpVoucherDetails.dateClaimed == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpVoucherDetails.dateClaimed);
          }
          if (_tmpVoucherDetails.dateRedeemed == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpVoucherDetails.dateRedeemed);
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
        // `rewardNo` is bound a second time as the key. If it is null, `rewardNo = NULL` is never
        // true in SQL, so the update touches no row and does not fail.
        if (value.rewardNo == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.rewardNo);
        }
      }
    };
    // One parameterless statement that empties the table; it is shared across calls rather than
    // recompiled each time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM rewards";
        return _query;
      }
    };
  }

  /**
   * Inserts the whole list in one transaction and returns one row id per element, in list order.
   * For example, three entities yield a list of three ids. If any insert throws,
   * `setTransactionSuccessful` is skipped and `endTransaction` undoes the rows already written.
   */
  @Override
  public List<Long> insert(List<Current> currentList) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfCurrent.insertAndReturnIdsList(currentList);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes every column of the row matching `current.rewardNo`. The number of rows changed that
   * `handle` produces is discarded, so a missing row is not reported.
   */
  @Override
  public void update(Current current) {
    __db.beginTransaction();
    try {
      __updateAdapterOfCurrent.handle(current);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the count of deleted rows, which is 0 on an empty table.
   */
  @Override
  public int deleteAll() {
    // Acquired before the transaction and released only after `endTransaction` in the finally
    // block, so the statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * The `Flowable` emits the full table on subscription and again after each invalidation of
   * `rewards`, so every write above makes subscribers receive a fresh list.
   */
  @Override
  public Flowable<List<Current>> getAll() {
    final String _sql = "SELECT * FROM rewards";
    // The query has zero arguments. It is acquired once per `getAll` call and reused by every
    // re-run of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"rewards"}, new Callable<List<Current>>() {
      @Override
      public List<Current> call() throws Exception {
        // A new cursor is opened on each emission and closed in the finally block, even if mapping
        // a row throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query rather than assumed from `SELECT
          // *` order. A missing column throws here, before any row is read.
          final int _cursorIndexOfGoalCd = _cursor.getColumnIndexOrThrow("goalCd");
          final int _cursorIndexOfGoalDescription = _cursor.getColumnIndexOrThrow("goalDescription");
          final int _cursorIndexOfRewardNo = _cursor.getColumnIndexOrThrow("rewardNo");
          final int _cursorIndexOfImageCd = _cursor.getColumnIndexOrThrow("imageCd");
          final int _cursorIndexOfRewardDescription = _cursor.getColumnIndexOrThrow("rewardDescription");
          final int _cursorIndexOfRewardDate = _cursor.getColumnIndexOrThrow("rewardDate");
          final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("expiryDate");
          final int _cursorIndexOfStatusCd = _cursor.getColumnIndexOrThrow("statusCd");
          final int _cursorIndexOfStatusDescription = _cursor.getColumnIndexOrThrow("statusDescription");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("imageUrl");
          final int _cursorIndexOfVoucherNo = _cursor.getColumnIndexOrThrow("voucherNo");
          final int _cursorIndexOfVoucherCd = _cursor.getColumnIndexOrThrow("voucherCd");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfValueDescription = _cursor.getColumnIndexOrThrow("valueDescription");
          final int _cursorIndexOfSerialNo = _cursor.getColumnIndexOrThrow("serialNo");
          final int _cursorIndexOfRedemptionUrl = _cursor.getColumnIndexOrThrow("redemptionUrl");
          // The `_1` suffix separates the voucher image column from the top-level `imageUrl` index
          // above.
          final int _cursorIndexOfImageUrl_1 = _cursor.getColumnIndexOrThrow("voucher_imageUrl");
          final int _cursorIndexOfVoucherGroupCd = _cursor.getColumnIndexOrThrow("voucherGroupCd");
          final int _cursorIndexOfGroupDescription = _cursor.getColumnIndexOrThrow("groupDescription");
          final int _cursorIndexOfDateClaimed = _cursor.getColumnIndexOrThrow("dateClaimed");
          final int _cursorIndexOfDateRedeemed = _cursor.getColumnIndexOrThrow("dateRedeemed");
          // Presized from the row count, so an empty table yields an empty list, not null.
          final List<Current> _result = new ArrayList<Current>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VoucherDetails _tmpVoucherDetails;
            // A `VoucherDetails` is built only if at least one of its eleven columns is non-NULL.
            // For example, a row with only `serialNo` set gives a voucher with that serial and
            // every other field null. A row with all eleven columns NULL gives a null voucher.
            if (! (_cursor.isNull(_cursorIndexOfVoucherNo) && _cursor.isNull(_cursorIndexOfVoucherCd) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfValueDescription) && _cursor.isNull(_cursorIndexOfSerialNo) && _cursor.isNull(_cursorIndexOfRedemptionUrl) && _cursor.isNull(_cursorIndexOfImageUrl_1) && _cursor.isNull(_cursorIndexOfVoucherGroupCd) && _cursor.isNull(_cursorIndexOfGroupDescription) && _cursor.isNull(_cursorIndexOfDateClaimed) && _cursor.isNull(_cursorIndexOfDateRedeemed))) {
              _tmpVoucherDetails = new VoucherDetails();
              // Integer columns are checked with `isNull` first, so a stored NULL stays null
              // instead of being read as a number.
              if (_cursor.isNull(_cursorIndexOfVoucherNo)) {
                _tmpVoucherDetails.voucherNo = null;
              } else {
                _tmpVoucherDetails.voucherNo = _cursor.getInt(_cursorIndexOfVoucherNo);
              }
              if (_cursor.isNull(_cursorIndexOfVoucherCd)) {
                _tmpVoucherDetails.voucherCd = null;
              } else {
                _tmpVoucherDetails.voucherCd = _cursor.getInt(_cursorIndexOfVoucherCd);
              }
              // String columns are assigned directly from `getString`, with no separate null
              // check.
              _tmpVoucherDetails.description = _cursor.getString(_cursorIndexOfDescription);
              _tmpVoucherDetails.valueDescription = _cursor.getString(_cursorIndexOfValueDescription);
              _tmpVoucherDetails.serialNo = _cursor.getString(_cursorIndexOfSerialNo);
              _tmpVoucherDetails.redemptionUrl = _cursor.getString(_cursorIndexOfRedemptionUrl);
              _tmpVoucherDetails.imageUrl = _cursor.getString(_cursorIndexOfImageUrl_1);
              if (_cursor.isNull(_cursorIndexOfVoucherGroupCd)) {
                _tmpVoucherDetails.voucherGroupCd = null;
              } else {
                _tmpVoucherDetails.voucherGroupCd = _cursor.getInt(_cursorIndexOfVoucherGroupCd);
              }
              _tmpVoucherDetails.groupDescription = _cursor.getString(_cursorIndexOfGroupDescription);
              _tmpVoucherDetails.dateClaimed = _cursor.getString(_cursorIndexOfDateClaimed);
              _tmpVoucherDetails.dateRedeemed = _cursor.getString(_cursorIndexOfDateRedeemed);
            } else {
              _tmpVoucherDetails = null;
            }
            final Current _item;
            // The `Current` is created after its voucher is resolved and then receives it as the
            // last field.
            _item = new Current();
            if (_cursor.isNull(_cursorIndexOfGoalCd)) {
              _item.goalCd = null;
            } else {
              _item.goalCd = _cursor.getInt(_cursorIndexOfGoalCd);
            }
            _item.goalDescription = _cursor.getString(_cursorIndexOfGoalDescription);
            // `rewardNo` may come back null here, and `update` cannot match such a row by its key.
            if (_cursor.isNull(_cursorIndexOfRewardNo)) {
              _item.rewardNo = null;
            } else {
              _item.rewardNo = _cursor.getInt(_cursorIndexOfRewardNo);
            }
            if (_cursor.isNull(_cursorIndexOfImageCd)) {
              _item.imageCd = null;
            } else {
              _item.imageCd = _cursor.getInt(_cursorIndexOfImageCd);
            }
            _item.rewardDescription = _cursor.getString(_cursorIndexOfRewardDescription);
            _item.rewardDate = _cursor.getString(_cursorIndexOfRewardDate);
            _item.expiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            if (_cursor.isNull(_cursorIndexOfStatusCd)) {
              _item.statusCd = null;
            } else {
              _item.statusCd = _cursor.getInt(_cursorIndexOfStatusCd);
            }
            _item.statusDescription = _cursor.getString(_cursorIndexOfStatusDescription);
            _item.imageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.voucherDetails = _tmpVoucherDetails;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query when this callable is finalized by the garbage collector, not
      // when a subscriber disposes.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }
}
