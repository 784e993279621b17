/*
 * Implements OblastDao on the RoomDatabase passed to the constructor. Inserts bind five fields
 * into a reused INSERT, and deleteAll reuses one cached DELETE. The two reads differ only in their
 * WHERE clause. Both map each cursor row to a new Oblast in the same way, and both return the
 * cursor and pooled query in finally blocks.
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

import tj.agroinform.distanceconsultation.model.Oblast;

/**
 * Room DAO for the oblasts table. Each write runs in its own transaction.
 */
public final class OblastDao_Impl implements OblastDao {
    /**
     * Database supplied by the caller. All transactions and queries here run on it.
     */
    private final RoomDatabase __db;

    /**
     * Compiled INSERT for oblasts, rebound for each Oblast instead of recompiled.
     */
    private final EntityInsertionAdapter __insertionAdapterOfOblast;

    /**
     * Cached DELETE statement, acquired and released around each deleteAll call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public OblastDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOblast = new EntityInsertionAdapter<Oblast>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a constraint conflict makes the insert throw rather than
                // overwrite or skip the row. country_id ties the oblast to a country row.
                return "INSERT OR ABORT INTO `oblasts`(`id`,`oblast_id`,`name`,`country_id`,`language_id`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Oblast value) {
                // Placeholders 1 to 5 follow the column order above. Null Integers are bound as
                // SQL NULL to avoid unboxing null for bindLong.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getOblastId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getOblastId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getCountryId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getCountryId());
                }
                if (value.getLanguageId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getLanguageId());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from oblasts";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Oblast oblast) {
        // The insert is committed only after setTransactionSuccessful. If it throws,
        // endTransaction rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfOblast.insert(oblast);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally once it ends,
        // so a failed delete still returns it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes the oblasts of every language and country in one statement.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<Oblast> getAll() {
        // There is no WHERE clause, so an oblast stored in several languages comes back once per
        // language. For example, 2 oblasts in 3 languages give 6 rows.
        final String _sql = "SELECT * FROM oblasts";
        // Zero placeholders, because the query has no arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are resolved by name once. A missing column makes
            // getColumnIndexOrThrow throw before any row is mapped.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfOblastId = _cursor.getColumnIndexOrThrow("oblast_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            // The list is presized to the row count. An empty table gives an empty list.
            final List<Oblast> _result = new ArrayList<Oblast>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Oblast _item;
                _item = new Oblast();
                final Integer _tmpId;
                // isNull is checked first, because getInt reports NULL as 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpOblastId;
                if (_cursor.isNull(_cursorIndexOfOblastId)) {
                    _tmpOblastId = null;
                } else {
                    _tmpOblastId = _cursor.getInt(_cursorIndexOfOblastId);
                }
                _item.setOblastId(_tmpOblastId);
                final String _tmpName;
                // The name is read without an isNull check and passed straight to setName.
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final Integer _tmpCountryId;
                if (_cursor.isNull(_cursorIndexOfCountryId)) {
                    _tmpCountryId = null;
                } else {
                    _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
                }
                _item.setCountryId(_tmpCountryId);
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
            // The cursor is closed before the query object is released back to the pool, on both
            // success and exception.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Oblast> getOblasts(int languageId) {
        // Returns only the rows whose language_id equals the argument, with one row per oblast
        // stored in that language.
        final String _sql = "SELECT * FROM oblasts WHERE language_id = ?";
        // One placeholder, filled with languageId below. The pooled query is released in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, languageId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Columns are resolved by name once, exactly as in getAll.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfOblastId = _cursor.getColumnIndexOrThrow("oblast_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final List<Oblast> _result = new ArrayList<Oblast>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Oblast _item;
                _item = new Oblast();
                final Integer _tmpId;
                // A NULL integer column stays null instead of becoming 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpOblastId;
                if (_cursor.isNull(_cursorIndexOfOblastId)) {
                    _tmpOblastId = null;
                } else {
                    _tmpOblastId = _cursor.getInt(_cursorIndexOfOblastId);
                }
                _item.setOblastId(_tmpOblastId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final Integer _tmpCountryId;
                if (_cursor.isNull(_cursorIndexOfCountryId)) {
                    _tmpCountryId = null;
                } else {
                    _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
                }
                _item.setCountryId(_tmpCountryId);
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
            // The cursor is closed and the query released, whether mapping finishes or throws.
            _cursor.close();
            _statement.release();
        }
    }
}
