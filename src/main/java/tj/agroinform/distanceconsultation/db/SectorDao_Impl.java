/*
 * Implements SectorDao over a RoomDatabase. The constructor builds one insert adapter and one
 * shared delete statement, and each method runs its SQL through one of these or through a pooled
 * query. On the way in, Sector fields are matched to columns by position, and on the way out by
 * column name. The adapter, the statement and the queries all work on the database passed to the
 * constructor.
 */
package tj.agroinform.distanceconsultation.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import tj.agroinform.distanceconsultation.model.Sector;

/**
 * Room DAO for the sector table. Each write runs in its own transaction.
 */
public final class SectorDao_Impl implements SectorDao {
    private final RoomDatabase __db;

    /**
     * Holds the compiled INSERT. Because of the abort conflict clause, a row that breaks a table
     * constraint makes the insert throw instead of replacing or skipping the existing row.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSector;

    /**
     * A single compiled DELETE is reused across deleteAll calls: acquire hands it out and release
     * returns it for the next call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SectorDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSector = new EntityInsertionAdapter<Sector>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `sector`(`id`,`sector_id`,`name`,`language_id`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Sector value) {
                // Each field is bound at the 1-based position that matches the column list above.
                // A null field is bound as SQL NULL, because passing a null Integer to bindLong
                // would unbox it and throw.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getSectorId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getSectorId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getLanguageId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getLanguageId());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from sector";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Sector sector) {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls the row back and the exception reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSector.insert(sector);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released only after the transaction
        // ends, so a failed delete still returns it for reuse.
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
    public List<Sector> getAll(int langId) {
        final String _sql = "SELECT * FROM sector WHERE language_id = ? ORDER BY sector_id";
        // Takes a pooled query object with one argument slot. The finally block releases it back
        // to the pool once the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, langId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop, so a missing column
            // throws here instead of failing partway through the rows.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfSectorId = _cursor.getColumnIndexOrThrow("sector_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            // The list is sized to the row count. When no row matches langId, the method returns
            // an empty list, not null.
            final List<Sector> _result = new ArrayList<Sector>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Sector _item;
                _item = new Sector();
                final Integer _tmpId;
                // Integer columns are checked for NULL first, so a NULL column stays null in the
                // Sector instead of being read as a number.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpSectorId;
                if (_cursor.isNull(_cursorIndexOfSectorId)) {
                    _tmpSectorId = null;
                } else {
                    _tmpSectorId = _cursor.getInt(_cursorIndexOfSectorId);
                }
                _item.setSectorId(_tmpSectorId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final Integer _tmpLanguageId;
                if (_cursor.isNull(_cursorIndexOfLanguageId)) {
                    _tmpLanguageId = null;
                } else {
                    _tmpLanguageId = _cursor.getInt(_cursorIndexOfLanguageId);
                }
                _item.setLanguageId(_tmpLanguageId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
