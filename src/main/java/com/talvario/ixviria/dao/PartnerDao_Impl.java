/*
 * Implements PartnerDao over a Room database for the partners table, where each row holds a name,
 * an image URL, a description and a long partner id. The constructor builds the insert and update
 * adapters and a shared delete-all statement once, and they are reused on every call. Each write
 * runs inside a transaction, and the transaction rolls back if the statement throws. getAll
 * returns a Flowable that queries the table again whenever Room reports that partners changed. It
 * maps each row into a new Partner using the no-argument constructor, public fields and
 * setPartnerId.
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

import com.talvario.ixviria.api.response.Partner;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PartnerDao_Impl implements PartnerDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfPartner;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfPartner;

    public PartnerDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfPartner = new EntityInsertionAdapter<Partner>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Partner partner) {
                // Each of the three text fields can be null, and a null field goes to bindNull so
                // that parameters 1 to 3 stay in column order.
                if (partner.partnerName == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, partner.partnerName);
                }
                if (partner.imageUrl == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, partner.imageUrl);
                }
                if (partner.description == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, partner.description);
                }
                // The id is bound last to match the column list, and it is read through the
                // getter.
                supportSQLiteStatement.bindLong(4, partner.getPartnerId());
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns a zero id into SQL NULL, so an unset id is never stored as 0.
                // OR REPLACE overwrites any row that clashes on a key or unique column.
                return "INSERT OR REPLACE INTO `partners`(`partnerName`,`imageUrl`,`description`,`partnerId`) VALUES (?,?,?,nullif(?, 0))";
            }
        };
        this.__updateAdapterOfPartner = new EntityDeletionOrUpdateAdapter<Partner>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Partner partner) {
                if (partner.partnerName == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, partner.partnerName);
                }
                if (partner.imageUrl == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, partner.imageUrl);
                }
                if (partner.description == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, partner.description);
                }
                supportSQLiteStatement.bindLong(4, partner.getPartnerId());
                // The id fills both the SET value and the WHERE value, so the row is found by its
                // current id and keeps that id. Unlike insert, a zero id is not turned into NULL
                // here, so it matches only a row whose id is 0.
                supportSQLiteStatement.bindLong(5, partner.getPartnerId());
            }

            @Override
            public String createQuery() {
                // OR ABORT undoes the statement and throws when a constraint is violated. An id
                // that matches no row changes nothing and raises no error.
                return "UPDATE OR ABORT `partners` SET `partnerName` = ?,`imageUrl` = ?,`description` = ?,`partnerId` = ? WHERE `partnerId` = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM partners";
            }
        };
    }

    @Override
    public int deleteAll() {
        // The statement is taken before the transaction and released in finally after it ends, so
        // it goes back for reuse even when the delete fails.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            // Gives the number of rows removed, which is 0 when the table was already empty.
            int deleted = acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return deleted;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(acquire);
        }
    }

    @Override
    public Flowable<List<Partner>> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM partners", 0);
        // Any commit that touches partners makes the Flowable run call again and emit a new list.
        return RxRoom.createFlowable(this.__db, new String[]{"partners"}, new Callable<List<Partner>>() {
            @Override
            public void finalize() {
                // The pooled query is released only on finalize, because call can run many times
                // while the Flowable is alive.
                _statement.release();
            }

            @Override
            public List<Partner> call() throws Exception {
                Cursor cursor = PartnerDao_Impl.this.__db.query(_statement);
                try {
                    // Columns are looked up by name, so the column order from SELECT * does not
                    // matter, and a missing column throws IllegalArgumentException.
                    int partnerNameIndex = cursor.getColumnIndexOrThrow("partnerName");
                    int imageUrlIndex = cursor.getColumnIndexOrThrow("imageUrl");
                    int descriptionIndex = cursor.getColumnIndexOrThrow("description");
                    int partnerIdIndex = cursor.getColumnIndexOrThrow("partnerId");
                    ArrayList<Partner> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Partner partner = new Partner();
                        partner.partnerName = cursor.getString(partnerNameIndex);
                        partner.imageUrl = cursor.getString(imageUrlIndex);
                        partner.description = cursor.getString(descriptionIndex);
                        partner.setPartnerId(cursor.getLong(partnerIdIndex));
                        arrayList.add(partner);
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public List<Long> insert(List<Partner> list) {
        this.__db.beginTransaction();
        try {
            // Returns one row id per partner, in list order. An empty list gives an empty result.
            List<Long> insertAndReturnIdsList = this.__insertionAdapterOfPartner.insertAndReturnIdsList(list);
            this.__db.setTransactionSuccessful();
            return insertAndReturnIdsList;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(Partner partner) {
        this.__db.beginTransaction();
        try {
            // The count of affected rows from handle is discarded, so a missing row cannot be told
            // apart from an updated one.
            this.__updateAdapterOfPartner.handle(partner);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
