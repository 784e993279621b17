/*
 * Implements LanguageDao on the RoomDatabase passed to the constructor. Writes use a reused INSERT
 * that binds four fields and one cached DELETE. getAll reads every row in sort order and maps each
 * one to a Language. Cursors, statements and pooled queries are returned in finally blocks.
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

import tj.agroinform.distanceconsultation.model.Language;

/**
 * Room DAO for the languages table. Each write runs in its own transaction.
 */
public final class LanguageDao_Impl implements LanguageDao {
    /**
     * Database supplied by the caller. Each query and transaction here runs on it.
     */
    private final RoomDatabase __db;

    /**
     * Compiled INSERT for languages, rebound per call rather than recompiled.
     */
    private final EntityInsertionAdapter __insertionAdapterOfLanguage;

    /**
     * Cached DELETE statement for deleteAll, acquired and released on each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public LanguageDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLanguage = new EntityInsertionAdapter<Language>(__db) {
            @Override
            public String createQuery() {
                // language_id is the first column here, and no separate id is written. With OR
                // ABORT, a constraint conflict throws instead of replacing the row.
                return "INSERT OR ABORT INTO `languages`(`language_id`,`name`,`lang_code`,`sort`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Language value) {
                // Each null field is bound as SQL NULL, since unboxing a null Integer for bindLong
                // would throw.
                if (value.getLanguage_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getLanguage_id());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getLangCode() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLangCode());
                }
                // A null sort is stored as NULL. SQLite orders NULL before numbers in an ascending
                // sort, so sort values 2, NULL and 1 are read back as NULL, 1, 2.
                if (value.getSort() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getSort());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from languages";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Language language) {
        // The single insert commits only when setTransactionSuccessful is reached. On an
        // exception, endTransaction rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLanguage.insert(language);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released after endTransaction,
        // inside finally.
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
    public List<Language> getAll() {
        // There is no language filter, so every stored language is returned, in ascending sort
        // order.
        final String _sql = "SELECT * FROM languages ORDER BY sort";
        // Zero placeholders, because the query takes no arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Columns are found by name once, and getColumnIndexOrThrow throws if one is absent.
            final int _cursorIndexOfLanguage_id = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLangCode = _cursor.getColumnIndexOrThrow("lang_code");
            final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
            final List<Language> _result = new ArrayList<Language>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Language _item;
                _item = new Language();
                final Integer _tmpLanguage_id;
                // Integer columns are checked with isNull so that a NULL is not read as 0.
                if (_cursor.isNull(_cursorIndexOfLanguage_id)) {
                    _tmpLanguage_id = null;
                } else {
                    _tmpLanguage_id = _cursor.getInt(_cursorIndexOfLanguage_id);
                }
                _item.setLanguage_id(_tmpLanguage_id);
                final String _tmpName;
                // The name and language code are read without an isNull check and handed to the
                // setters as returned.
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpLangCode;
                _tmpLangCode = _cursor.getString(_cursorIndexOfLangCode);
                _item.setLangCode(_tmpLangCode);
                final Integer _tmpSort;
                if (_cursor.isNull(_cursorIndexOfSort)) {
                    _tmpSort = null;
                } else {
                    _tmpSort = _cursor.getInt(_cursorIndexOfSort);
                }
                _item.setSort(_tmpSort);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released, whether the loop finishes or
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
