/*
 * Implements CategoryDao over a Room database for the categories table, where each row holds an
 * integer code and a nullable description. The constructor builds an insert-or-replace adapter, an
 * update adapter keyed on the code and a shared delete-all statement, and these are reused on
 * every call. Each write method runs inside a transaction that commits only once
 * setTransactionSuccessful is reached, so an exception rolls the change back. getAll returns a
 * Flowable that runs its query again whenever Room reports a change to categories.
 */
package com.talvario.ixviria.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.ixviria.api.model.Category;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class CategoryDao_Impl implements CategoryDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfCategory;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfCategory;

    public CategoryDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Category category) {
                supportSQLiteStatement.bindLong(1, category.clientEnquiryCd);
                // A null description goes to bindNull and not to bindString, so parameter 2
                // becomes SQL NULL.
                if (category.clientEnquiryDescr == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, category.clientEnquiryDescr);
                }
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a row that clashes on a key or unique column is deleted and the
                // new one is written, so the insert does not fail.
                return "INSERT OR REPLACE INTO `categories`(`clientEnquiryCd`,`clientEnquiryDescr`) VALUES (?,?)";
            }
        };
        this.__updateAdapterOfCategory = new EntityDeletionOrUpdateAdapter<Category>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Category category) {
                supportSQLiteStatement.bindLong(1, category.clientEnquiryCd);
                if (category.clientEnquiryDescr == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, category.clientEnquiryDescr);
                }
                // The code is bound a second time as the WHERE value, so the row is matched by its
                // current code and the code is written back unchanged.
                supportSQLiteStatement.bindLong(3, category.clientEnquiryCd);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `categories` SET `clientEnquiryCd` = ?,`clientEnquiryDescr` = ? WHERE `clientEnquiryCd` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM categories";
            }
        };
    }

    @Override
    public int deleteAll() {
        // The shared statement is taken before the transaction and returned in finally after
        // endTransaction, so it goes back for reuse even when the delete throws.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            // Gives the number of rows removed, for example 0 when the table was already empty.
            int deleted = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return deleted;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(acquire);
        }
    }

    @Override
    public Flowable<List<Category>> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM categories", 0);
        // Room watches the tables named in this array, and any commit that touches categories
        // makes the Flowable run call again and emit a fresh list.
        return RxRoom.createFlowable(this.__db, new String[]{"categories"}, new Callable<List<Category>>() {
            @Override
            public void finalize() {
                // The pooled query is released only when this callable is finalized, because call
                // can run many times while the Flowable is alive.
                _statement.release();
            }

            @Override
            public List<Category> call() throws Exception {
                Cursor cursor = CategoryDao_Impl.this.__db.query(_statement);
                try {
                    // Columns are looked up by name, so the column order from SELECT * does not
                    // matter, and a missing column throws IllegalArgumentException.
                    int clientEnquiryCdIndex = cursor.getColumnIndexOrThrow("clientEnquiryCd");
                    int clientEnquiryDescrIndex = cursor.getColumnIndexOrThrow("clientEnquiryDescr");
                    ArrayList<Category> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new Category(cursor.getInt(clientEnquiryCdIndex), cursor.getString(clientEnquiryDescrIndex)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public List<Long> insert(List<Category> list) {
        this.__db.beginTransaction();
        try {
            // Returns one row id per category, in list order. An empty list gives an empty result
            // and the transaction still commits.
            List<Long> insertAndReturnIdsList = this.__insertionAdapterOfCategory.insertAndReturnIdsList(list);
            this.__db.setTransactionSuccessful();
            return insertAndReturnIdsList;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(Category category) {
        this.__db.beginTransaction();
        try {
            // handle runs the update once, and its count of affected rows is discarded.
            this.__updateAdapterOfCategory.handle(category);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
