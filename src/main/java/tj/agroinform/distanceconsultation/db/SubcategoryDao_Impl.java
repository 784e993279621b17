/*
 * Implements SubcategoryDao over a RoomDatabase with one insert adapter, one shared delete
 * statement and two reads filtered by category and language. getSubcategoriesByCategoryId returns
 * the company_quant value stored by insert. getAllCompanyQuantByCategoryId ignores that stored
 * value and computes the count from company_sector on every call. Both reads map cursor rows to
 * Subcategory by column name with the same null handling. A change to the Subcategory columns
 * therefore has to be made in the insert binding and in both mapping loops.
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

import tj.agroinform.distanceconsultation.model.Subcategory;

/**
 * Room DAO for the subcategories table. company_quant is counted from company_sector.
 */
public final class SubcategoryDao_Impl implements SubcategoryDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfSubcategory;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SubcategoryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSubcategory = new EntityInsertionAdapter<Subcategory>(__db) {
            @Override
            public String createQuery() {
                // Columns are bound by position, 1 to 6, in this order. company_quant is written
                // from the object exactly as the caller set it, which may be null.
                return "INSERT OR ABORT INTO `subcategories`(`id`,`subcategory_id`,`name`,`language_id`,`category_id`,`company_quant`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Subcategory value) {
                // The null check comes before bindLong because a null Integer would unbox and
                // throw. A null field becomes SQL NULL instead.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getSubcategoryId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getSubcategoryId());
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
                if (value.getCategoryId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getCategoryId());
                }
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
                final String _query = "Delete from subcategories";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Subcategory subcategory) {
        // A failing insert skips setTransactionSuccessful, so endTransaction rolls it back and the
        // exception reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSubcategory.insert(subcategory);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Deletes every subcategory row regardless of category or language. The shared statement
        // is released in finally even when the delete throws.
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
    public List<Subcategory> getSubcategoriesByCategoryId(int categoryId, int langId) {
        final String _sql = "SELECT * FROM subcategories WHERE category_id = ? AND language_id = ?";
        // Uses two argument slots. Position 1 takes categoryId and position 2 takes langId,
        // matching the order of the placeholders in the WHERE clause. Swapping them would filter
        // by the wrong values without any error.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, categoryId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, langId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfSubcategoryId = _cursor.getColumnIndexOrThrow("subcategory_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("category_id");
            // Here company_quant is the value stored in the table, not a count taken from
            // company_sector.
            final int _cursorIndexOfCompanyQuant = _cursor.getColumnIndexOrThrow("company_quant");
            // The list is sized to the row count. When no row matches both the category and the
            // language, the result is an empty list.
            final List<Subcategory> _result = new ArrayList<Subcategory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Subcategory _item;
                _item = new Subcategory();
                final Integer _tmpId;
                // A NULL integer column stays null in the Subcategory instead of being read as a
                // number. The same check is repeated for every Integer field below.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpSubcategoryId;
                if (_cursor.isNull(_cursorIndexOfSubcategoryId)) {
                    _tmpSubcategoryId = null;
                } else {
                    _tmpSubcategoryId = _cursor.getInt(_cursorIndexOfSubcategoryId);
                }
                _item.setSubcategoryId(_tmpSubcategoryId);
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
                final Integer _tmpCategoryId;
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategoryId = null;
                } else {
                    _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                }
                _item.setCategoryId(_tmpCategoryId);
                final Integer _tmpCompanyQuant;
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

    @Override
    public List<Subcategory> getAllCompanyQuantByCategoryId(int categoryId, int langId) {
        // count over DISTINCT company_id skips the NULLs that the left join produces for unlinked
        // subcategories. For example, a subcategory_id linked to companies 3, 3 and 5 gives
        // company_quant 2, and one with no links gives 0. Grouping by subcategories.id yields one
        // output row per subcategory row.
        final String _sql = "SELECT subcategories.id, subcategories.subcategory_id, subcategories.name, subcategories.language_id, subcategories.category_id, count(DISTINCT company_sector.company_id) as company_quant FROM subcategories left join company_sector on company_sector.subcategory_id = subcategories.subcategory_id WHERE subcategories.category_id = ? AND subcategories.language_id = ? GROUP BY subcategories.id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, categoryId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, langId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfSubcategoryId = _cursor.getColumnIndexOrThrow("subcategory_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("language_id");
            final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("category_id");
            // This index points at the count alias, not the stored column, so company_quant
            // reflects company_sector at the moment of the query.
            final int _cursorIndexOfCompanyQuant = _cursor.getColumnIndexOrThrow("company_quant");
            final List<Subcategory> _result = new ArrayList<Subcategory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Subcategory _item;
                _item = new Subcategory();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final Integer _tmpSubcategoryId;
                if (_cursor.isNull(_cursorIndexOfSubcategoryId)) {
                    _tmpSubcategoryId = null;
                } else {
                    _tmpSubcategoryId = _cursor.getInt(_cursorIndexOfSubcategoryId);
                }
                _item.setSubcategoryId(_tmpSubcategoryId);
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
                final Integer _tmpCategoryId;
                if (_cursor.isNull(_cursorIndexOfCategoryId)) {
                    _tmpCategoryId = null;
                } else {
                    _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                }
                _item.setCategoryId(_tmpCategoryId);
                final Integer _tmpCompanyQuant;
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
            // The cursor is closed before the pooled query is released, both on success and when
            // the mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
