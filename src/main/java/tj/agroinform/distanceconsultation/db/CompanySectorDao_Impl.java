/*
 * Writes company_sector rows one at a time and clears the whole table, each in its own transaction
 * so that a failure rolls back. One insertion adapter and one shared delete statement are built in
 * the constructor and reused on every call.
 */
package tj.agroinform.distanceconsultation.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import tj.agroinform.distanceconsultation.model.CompanySector;

public final class CompanySectorDao_Impl implements CompanySectorDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfCompanySector;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public CompanySectorDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Binds the CompanySector fields to the seven placeholders by position, and each nullable
        // getter binds SQL NULL when absent so unboxing never fails.
        this.__insertionAdapterOfCompanySector = new EntityInsertionAdapter<CompanySector>(__db) {
            @Override
            public String createQuery() {
                // The column is written language_Id; SQLite matches column names without regard to
                // case.
                return "INSERT OR ABORT INTO `company_sector`(`id`,`company_id`,`category_id`,`subcategory_id`,`subcategory_desc`,`sector_id`,`language_Id`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CompanySector value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getCompanyId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getCompanyId());
                }
                if (value.getCategoryId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getCategoryId());
                }
                if (value.getSubcategoryId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getSubcategoryId());
                }
                if (value.getSubcategoryDesc() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSubcategoryDesc());
                }
                if (value.getSectorId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getSectorId());
                }
                if (value.getLanguageId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getLanguageId());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from company_sector";
                return _query;
            }
        };
    }

    @Override
    public void insert(final CompanySector companySector) {
        // If insert throws, e.g. under OR ABORT on a constraint violation,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCompanySector.insert(companySector);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The shared statement is released after the transaction ends, even on failure, so later
        // calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Deletes every company_sector row, with no filter by company, sector or language.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
