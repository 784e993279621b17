/*
 * Implements UserDao over a RoomDatabase. The constructor prepares an insert adapter, an update
 * adapter keyed on id and a shared delete statement, and getUser reads through a pooled query.
 * User objects are matched to the seven users columns by position when written and by column name
 * when read. The update finds its row only through the id carried by the User. To change a stored
 * user, a caller must pass an object holding that row's id, such as one returned by getUser.
 */
package tj.agroinform.distanceconsultation.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import tj.agroinform.distanceconsultation.model.User;

/**
 * Room DAO for the users table. Each write runs in its own transaction.
 */
public final class UserDao_Impl implements UserDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfUser;

    /**
     * Rewrites all seven columns of the row whose id matches the id of the User passed in.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public UserDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // The statement has seven positional slots in this column order, and the bind
                // method below has to keep the same order.
                return "INSERT OR ABORT INTO `users`(`id`,`user_id`,`name`,`email`,`phone`,`token`,`access_token`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // A null field is bound as SQL NULL, because passing a null Integer to bindLong
                // would unbox it and throw.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getUser_id() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getUser_id());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEmail());
                }
                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }
                if (value.getToken() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getToken());
                }
                if (value.getAccess_token() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getAccess_token());
                }
            }
        };
        this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // The SET list assigns id the same value it is matched on, so the row keeps its
                // id. Slots 1 to 7 carry the new values and slot 8 is the WHERE key.
                return "UPDATE OR ABORT `users` SET `id` = ?,`user_id` = ?,`name` = ?,`email` = ?,`phone` = ?,`token` = ?,`access_token` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getUser_id() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getUser_id());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getEmail());
                }
                if (value.getPhone() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getPhone());
                }
                if (value.getToken() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getToken());
                }
                if (value.getAccess_token() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getAccess_token());
                }
                // Slot 8 repeats the id for the WHERE clause. With a null id the clause becomes id
                // = NULL, which SQL never treats as true, so no row is updated.
                if (value.getId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getId());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "Delete from users";
                return _query;
            }
        };
    }

    @Override
    public void insert(final User user) {
        // A failing insert, such as a constraint abort, skips setTransactionSuccessful and is
        // rolled back by endTransaction.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUser.insert(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final User user) {
        __db.beginTransaction();
        try {
            // The count of changed rows is not passed back. A User whose id matches no row changes
            // nothing and raises no error.
            __updateAdapterOfUser.handle(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Deletes every user row. The shared statement goes back for reuse in finally even if the
        // delete fails.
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
    public User getUser() {
        // There is no ORDER BY, so when the table holds more than one user, the query does not fix
        // which row comes back.
        final String _sql = "SELECT * FROM users LIMIT 1";
        // No arguments are bound. The pooled query is released in finally after the cursor is
        // closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // All seven column indexes are resolved before any row is read, so a missing column
            // throws at once.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUser_id = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
            final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfAccess_token = _cursor.getColumnIndexOrThrow("access_token");
            final User _result;
            // Only the first row is read, and moveToFirst returns false when the table is empty.
            if(_cursor.moveToFirst()) {
                _result = new User();
                final Integer _tmpId;
                // id and user_id are checked for NULL so they stay null in the User instead of
                // becoming numbers. The five text columns are read with getString directly.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final Integer _tmpUser_id;
                if (_cursor.isNull(_cursorIndexOfUser_id)) {
                    _tmpUser_id = null;
                } else {
                    _tmpUser_id = _cursor.getInt(_cursorIndexOfUser_id);
                }
                _result.setUser_id(_tmpUser_id);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                _result.setEmail(_tmpEmail);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _result.setPhone(_tmpPhone);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                _result.setToken(_tmpToken);
                final String _tmpAccess_token;
                _tmpAccess_token = _cursor.getString(_cursorIndexOfAccess_token);
                _result.setAccess_token(_tmpAccess_token);
            } else {
                // An empty users table makes this method return null instead of a User.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, including when reading a
            // column throws.
            _cursor.close();
            _statement.release();
        }
    }
}
