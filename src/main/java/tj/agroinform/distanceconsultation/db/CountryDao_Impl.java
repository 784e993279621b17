/*
 * Implements CountryDao on the RoomDatabase passed to the constructor. Inserts bind a Country's
 * five fields into a reused INSERT, and deleteAll reuses one cached DELETE. getAll filters by
 * language and maps each cursor row to a new Country. Statements, cursors and pooled queries are
 * handed back in finally blocks, even when SQLite throws.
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

import tj.agroinform.distanceconsultation.model.Country;

/**
 * Room DAO for the countries table. Each write runs in its own transaction.
 */
public final class CountryDao_Impl implements CountryDao {
    /**
     * Database supplied by the caller. All queries and transactions here run on it.
     */
    private final RoomDatabase __db;

    /**
     * Compiled INSERT for countries, reused across calls and rebound with each Country's values.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCountry;

    /**
     * Cached DELETE statement, acquired and released on each deleteAll call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public CountryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCountry = new EntityInsertionAdapter<Country>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a constraint conflict makes the insert throw instead of
                // overwriting or skipping the existing row.
                return "INSERT OR ABORT INTO `countries`(`id`,`country_id`,`language_id`,`name`,`country_code`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Country value) {
                // Positions 1 to 5 follow the column list above. Null integers are bound as SQL
                // NULL because unboxing them for bindLong would throw.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getCountryId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getCountryId());
                }
                if (value.getLanguageId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getLanguageId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                // The country code is bound as text.
                if (value.getCountryCode() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCountryCode());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from countries";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Country country) {
        // The insert commits only once setTransactionSuccessful runs. An exception leaves the
        // transaction unmarked, and endTransaction rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCountry.insert(country);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it is returned even if the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Clears countries for every language at once, not only one language.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<Country> getAll(int langId) {
        final String _sql = "SELECT * FROM countries WHERE language_id = ?";
        // One placeholder, filled with langId below. The pooled query object is released in
        // finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, langId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are resolved by name once. A column missing from SELECT * makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("country_code");
            // The list is presized to the row count. When no country has this language id, the
            // result is an empty list.
            final List<Country> _result = new ArrayList<Country>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Country _item;
                _item = new Country();
                final Integer _tmpId;
                // isNull is checked before getInt, because getInt would turn NULL into 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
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
                final String _tmpName;
                // The name and country code are read without an isNull check and passed straight
                // to the setters.
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpCountryCode;
                _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
                _item.setCountryCode(_tmpCountryCode);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed first, then the query goes back to the pool, on both success
            // and exception.
            _cursor.close();
            _statement.release();
        }
    }
}
