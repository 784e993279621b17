/*
 * Stores and lists oblast rows through an OblastDao fetched from AppDatabase at construction. The
 * two reads differ only in the DAO query: getAllOblasts applies no language filter, while
 * getOblastsInLanguage passes languageId. Writes are handed to AsyncTasks, and batchInsert
 * optionally queues a delete-all task before the per-row inserts.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.OblastDao
import tj.agroinform.distanceconsultation.model.Oblast

class OblastRepository(application: Context) {
    private val mOblastDao: OblastDao

    init {
        val db = AppDatabase.getDatabase(application)
        mOblastDao = db!!.oblastDao()
    }

    fun insert(oblast: Oblast) {
        InsertAsyncTask(mOblastDao).execute(oblast)
    }

    fun getAllOblasts(): List<Oblast> {
        return mOblastDao.getAll()
    }

    fun getOblastsInLanguage(languageId: Int): List<Oblast> {
        return mOblastDao.getOblasts(languageId)
    }

    fun batchInsert(oblasts: List<Oblast>, clearTable: Boolean) {
        if (clearTable)
            // Runs ahead of the inserts below because execute serializes tasks in submission
            // order. With an empty list the call only clears the table.
            DeleteAllAsyncTask(mOblastDao).execute()


        for (oblast in oblasts) {
            insert(oblast)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: OblastDao) :
        AsyncTask<Oblast, Void, Void>() {

        override fun doInBackground(vararg params: Oblast): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: OblastDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
