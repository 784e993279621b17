/*
 * Implements CategoryDao against the RoomDatabase passed to the constructor and turns each
 * interface call into SQL on that database. Inserts go through a reusable adapter that binds a
 * Category's six fields by position. deleteAll reuses one cached compiled statement. Both reads
 * bind a sector and a language, walk a cursor and build one Category per row. Statements, cursors
 * and pooled queries are released in finally blocks, so an SQLite error does not keep them checked
 * out.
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

import tj.agroinform.distanceconsultation.model.Category;

/**
 * Room DAO for the categories table. company_quant is counted from company_sector.
 */
public final class CategoryDao_Impl implements CategoryDao {
    /**
     * Database supplied by the caller. Every transaction and query in this class runs on it.
     */
    private final RoomDatabase __db;

    /**
     * Holds the compiled INSERT for categories and rebinds it on each call, so the SQL is not
     * recompiled for every insert.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCategory;

    /**
     * Cached DELETE statement. acquire hands it out and release gives it back, so later deleteAll
     * calls reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public CategoryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a row that breaks a table constraint makes the statement fail and
                // throw, rather than replacing or skipping the existing row.
                return "INSERT OR ABORT INTO `categories`(`id`,`category_id`,`name`,`language_id`,`sector_id`,`company_quant`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Category value) {
                // Placeholders are 1-based and follow the column order of the INSERT above. A null
                // field is bound as SQL NULL because bindLong takes a primitive, and unboxing null
                // would throw.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getCategoryId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getCategoryId());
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
                if (value.getSectorId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getSectorId());
                }
                // company_quant is written as whatever the object carries.
                // getAllCompanyQuantBySector recomputes it from company_sector instead of reading
                // this stored value.
                if (value.getCompanyQuant() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getCompanyQuant());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from categories";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Category category) {
        // The insert commits only if setTransactionSuccessful is reached. If the insert throws,
        // endTransaction rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCategory.insert(category);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction begins and released after it ends,
        // inside finally, so a failed delete still returns it for the next call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Removes every category row, whatever its sector or language. On an empty table it
            // changes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<Category> getCategoriesBySectorId(int sectorId, int langId) {
        final String _sql = "SELECT * FROM categories WHERE sector_id = ? AND language_id = ?";
        // The second argument is the placeholder count. The query object comes from a pool, so it
        // must be released after use.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sectorId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, langId);
        // If no row matches the sector and language, the loop never runs and an empty list is
        // returned, not null.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws if SELECT * stops returning a column with that name.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("category_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfSectorId = _cursor.getColumnIndexOrThrow("sector_id");
            final int _cursorIndexOfCompanyQuant = _cursor.getColumnIndexOrThrow("company_quant");
            // The list is presized to the cursor's row count.
            final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Category _item;
                _item = new Category();
                final Integer _tmpId;
                // Each integer column is checked with isNull first, because getInt would turn a
                // NULL into 0 and a missing id would then look like id 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpCategoryId;
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategoryId = null;
                } else {
                    _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                }
                _item.setCategoryId(_tmpCategoryId);
                final String _tmpName;
                // Unlike the integer fields, the name is read without an isNull check and passed
                // straight to setName.
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final Integer _tmpLanguageId;
                if (_cursor.isNull(_cursorIndexOfLanguageId)) {
                    _tmpLanguageId = null;
                } else {
                    _tmpLanguageId = _cursor.getInt(_cursorIndexOfLanguageId);
                }
                _item.setLanguageId(_tmpLanguageId);
                final Integer _tmpSectorId;
                if (_cursor.isNull(_cursorIndexOfSectorId)) {
                    _tmpSectorId = null;
                } else {
                    _tmpSectorId = _cursor.getInt(_cursorIndexOfSectorId);
                }
                _item.setSectorId(_tmpSectorId);
                final Integer _tmpCompanyQuant;
                // In this plain SELECT * the count comes from the stored company_quant column, not
                // from company_sector.
                if (_cursor.isNull(_cursorIndexOfCompanyQuant)) {
                    _tmpCompanyQuant = null;
                } else {
                    _tmpCompanyQuant = _cursor.getInt(_cursorIndexOfCompanyQuant);
                }
                _item.setCompanyQuant(_tmpCompanyQuant);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query object goes back to the pool. This happens
            // both on normal return and on an exception.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Category> getAllCompanyQuantBySector(int sectorId, int langId) {
        // Uses the same sector and language filter as getCategoriesBySectorId, but company_quant
        // is computed by the join. A category with no matching company_sector row still appears.
        final String _sql = "SELECT categories.id, categories.category_id, categories.name, categories.language_id, categories.sector_id, count(DISTINCT company_sector.company_id) as company_quant FROM categories left join company_sector on company_sector.category_id = categories.category_id AND company_sector.sector_id = categories.sector_id WHERE categories.sector_id = ? AND categories.language_id = ? GROUP BY categories.id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sectorId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, langId);
        final Cursor _cursor = __db.query(_statement);
        try {
            // The count is aliased as company_quant, so the same column names resolve here as in
            // the plain SELECT and each row maps the same way.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("category_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfSectorId = _cursor.getColumnIndexOrThrow("sector_id");
            final int _cursorIndexOfCompanyQuant = _cursor.getColumnIndexOrThrow("company_quant");
            final List<Category> _result = new ArrayList<Category>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Category _item;
                _item = new Category();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpCategoryId;
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategoryId = null;
                } else {
                    _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                }
                _item.setCategoryId(_tmpCategoryId);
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
                final Integer _tmpSectorId;
                if (_cursor.isNull(_cursorIndexOfSectorId)) {
                    _tmpSectorId = null;
                } else {
                    _tmpSectorId = _cursor.getInt(_cursorIndexOfSectorId);
                }
                _item.setSectorId(_tmpSectorId);
                final Integer _tmpCompanyQuant;
                // Example: company_sector rows with company_id 5, 5 and 7 for this category and
                // sector give 2. With no rows the count is 0, because count skips the null that
                // the left join supplies.
                if (_cursor.isNull(_cursorIndexOfCompanyQuant)) {
                    _tmpCompanyQuant = null;
                } else {
                    _tmpCompanyQuant = _cursor.getInt(_cursorIndexOfCompanyQuant);
                }
                _item.setCompanyQuant(_tmpCompanyQuant);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
