/*
 * Gives access to the stored user through the user DAO. insert and batchInsert queue AsyncTask
 * jobs, whereas update, delete and the user property call the DAO on the caller's thread.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.UserDao
import tj.agroinform.distanceconsultation.model.User

class UserRepository(application: Context) {

    private val mUserDao: UserDao

    init {
        val userRoomDatabase =
            AppDatabase.getDatabase(
                application
            )
        if (userRoomDatabase != null) {
            mUserDao = userRoomDatabase.userDao()
        } else {
            throw NullPointerException()
        }
    }

    fun insert(user: User) {
        InsertAsyncTask(mUserDao).execute(user)
    }

    /**
     * Unlike insert, this runs synchronously on the caller's thread.
     */
    fun update(user: User) {
        mUserDao.update(user)
    }

    /**
     * Read from the DAO again on every access; nothing is cached.
     */
    val user: User
        get() {
            return mUserDao.getUser()
        }

    fun delete() {
        mUserDao.deleteAll()
    }

    /**
     * The delete-all task is queued before the insert task, and serial AsyncTask execution keeps
     * that order, so when clearTable is true the clear runs before the insert.
     */
    fun batchInsert(user: User, clearTable: Boolean) {
        if (clearTable) {
            DeleteAllAsyncTask(mUserDao).execute()
        }
        insert(user)
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: UserDao) :
        AsyncTask<User, Void, Void?>() {
        override fun doInBackground(vararg params: User): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: UserDao) :
        AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
