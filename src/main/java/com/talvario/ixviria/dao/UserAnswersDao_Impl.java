/*
 * Stores and reads UserAnswerModel rows in the Room table answers, whose columns are questionCd,
 * answers and question. Each write (insert, single delete, bulk delete) runs in its own
 * transaction. That transaction is marked successful only after the statement returns, so an
 * exception rolls it back. Reads go through Room's RxJava bridges: getAll emits the whole table
 * again after every change to it, and getById yields one row or fails. The answers field passes
 * through Convertor on every write and read, since the column holds a String.
 */
package com.talvario.ixviria.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.ixviria.api.model.UserAnswerModel;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserAnswersDao_Impl implements UserAnswersDao {
  private final RoomDatabase db;

  /**
   * Built once in the constructor and reused by insert. It supplies the INSERT OR REPLACE text and
   * binds one model per call.
   */
  private final EntityInsertionAdapter<UserAnswerModel> insertionAdapterOfUserAnswerModel;

  /**
   * Shared delete-by-key statement. Each acquire must be paired with a release so the compiled
   * statement can be reused.
   */
  private final SharedSQLiteStatement preparedStmtOfDeleteItemById;

  public UserAnswersDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfUserAnswerModel = new EntityInsertionAdapter<UserAnswerModel>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that conflicts on a unique or primary key is deleted and the new
        // row is written, instead of the insert failing.
        return "INSERT OR REPLACE INTO `answers`(`questionCd`,`answers`,`question`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserAnswerModel value) {
        // Bind indexes are 1-based and follow the column order in the INSERT text: 1 questionCd, 2
        // answers, 3 question. A null field is bound as SQL NULL.
        if (value.questionCd == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.questionCd);
        }
        final String _tmp;
        // The answers collection is turned into a String by Convertor; a null result is bound as
        // NULL.
        _tmp = Convertor.fromAnswerSet(value.answers);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.question == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.question);
        }
      }
    };
    this.preparedStmtOfDeleteItemById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM answers WHERE questionCd = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final UserAnswerModel answer) {
    db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the written row.
      long _result = insertionAdapterOfUserAnswerModel.insertAndReturnId(answer);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int deleteItemById(final long questionCd) {
    // The statement is released in the finally block after the transaction ends, even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteItemById.acquire();
    db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, questionCd);
      // The result is the number of rows deleted, 0 when no row has that questionCd.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteItemById.release(_stmt);
    }
  }

  @Override
  public int deleteItemByIds(final List<Long> ids) {
    // The SQL is built on each call because the number of ? placeholders must equal the list size.
    // For ids [4, 9] the text ends in (?,?), and 4 and 9 are bound to indexes 1 and 2.
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM answers WHERE questionCd in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element is bound as NULL; in an IN list, NULL never equals a row value, so it
      // matches nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Flowable<List<UserAnswerModel>> getAll() {
    final String _sql = "SELECT * FROM answers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room observes the answers table and re-runs call() after each write to it, emitting a fresh
    // list of every row.
    return RxRoom.createFlowable(db, new String[] {"answers"}, new Callable<List<UserAnswerModel>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<UserAnswerModel> call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          // Column positions are looked up by name once per query, so the SELECT * column order
          // does not matter; a missing column throws.
          final int _cursorIndexOfQuestionCd = _cursor.getColumnIndexOrThrow("questionCd");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow("question");
          final List<UserAnswerModel> _result = new ArrayList<UserAnswerModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final UserAnswerModel _item;
            _item = new UserAnswerModel();
            // isNull is checked first because getLong returns 0 for NULL, which could not be told
            // apart from a real code of 0.
            if (_cursor.isNull(_cursorIndexOfQuestionCd)) {
              _item.questionCd = null;
            } else {
              _item.questionCd = _cursor.getLong(_cursorIndexOfQuestionCd);
            }
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _item.answers = Convertor.toAnswerSet(_tmp);
            _item.question = _cursor.getString(_cursorIndexOfQuestion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<UserAnswerModel> getById(final long questionCd) {
    final String _sql = "SELECT * FROM answers WHERE questionCd = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, questionCd);
    final Callable<UserAnswerModel> _callable = new Callable<UserAnswerModel>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public UserAnswerModel call() throws Exception {
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfQuestionCd = _cursor.getColumnIndexOrThrow("questionCd");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow("question");
          final UserAnswerModel _result;
          if(_cursor.moveToFirst()) {
            _result = new UserAnswerModel();
            if (_cursor.isNull(_cursorIndexOfQuestionCd)) {
              _result.questionCd = null;
            } else {
              _result.questionCd = _cursor.getLong(_cursorIndexOfQuestionCd);
            }
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _result.answers = Convertor.toAnswerSet(_tmp);
            _result.question = _cursor.getString(_cursorIndexOfQuestion);
          } else {
            _result = null;
          }
          // No matching row becomes an EmptyResultSetException, so subscribers get onError; a
          // Single cannot emit null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    };
    // The query runs only when the Single is subscribed, on whatever scheduler the caller picks.
    return Single.fromCallable(_callable);
  }
}
