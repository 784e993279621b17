/*
 * Writes company-sector rows through a CompanySectorDao obtained from AppDatabase in the
 * constructor, and offers no reads. Every write is handed to a private AsyncTask, so callers
 * return at once. batchInsert with clearTable true queues a delete-all task ahead of the per-row
 * insert tasks.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.CompanySectorDao
import tj.agroinform.distanceconsultation.model.CompanySector

class CompanySectorRepository(application: Context) {
    private var mCompanySectorDao: CompanySectorDao

    init {
        val db = AppDatabase.getDatabase(application)
        mCompanySectorDao = db!!.companySectorDao()
    }

    fun insert(companySector: CompanySector) {
        InsertAsyncTask(mCompanySectorDao).execute(companySector)
    }

    fun batchInsert(companySectors: List<CompanySector>, clearTable: Boolean) {
        if (clearTable)
            // Serial execution of execute calls means this delete-all runs before the inserts
            // queued by the loop below.
            DeleteAllAsyncTask(mCompanySectorDao).execute()

        for (companySector in companySectors) {
            insert(companySector)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: CompanySectorDao) :
        AsyncTask<CompanySector, Void, Void>() {

        /**
         * Inserts only params[0]; insert always starts the task with a single row.
         */
        override fun doInBackground(vararg params: CompanySector): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: CompanySectorDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
