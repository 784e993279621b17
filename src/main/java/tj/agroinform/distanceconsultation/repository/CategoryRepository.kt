/*
 * Reads and writes category rows through one CategoryDao fetched from AppDatabase at construction.
 * Writes go through private AsyncTask subclasses, so insert and batchInsert return before the rows
 * are stored. batchInsert queues an optional delete-all task ahead of one insert task per
 * category.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.CategoryDao
import tj.agroinform.distanceconsultation.model.Category

class CategoryRepository(application: Context) {
    private val mCategoryDao: CategoryDao

    init {
        val db = AppDatabase.getDatabase(application)
        // The !! makes the constructor throw if getDatabase returns null.
        mCategoryDao = db!!.categoryDao()
    }

    fun insert(category: Category) {
        InsertAsyncTask(mCategoryDao).execute(category)
    }

    /**
     * An explicit null withCompanyCount throws at the !! check. Only true selects
     * getAllCompanyQuantBySector. The query runs on the calling thread.
     */
    fun getCategoriesBySectorId(sectorId: Int, langId: Int, withCompanyCount: Boolean? = false): List<Category> {
        if (withCompanyCount!!)
            return mCategoryDao.getAllCompanyQuantBySector(sectorId, langId)
        return mCategoryDao.getCategoriesBySectorId(sectorId, langId)
    }

    /**
     * Tasks started by AsyncTask.execute run one at a time in the order queued, so the delete-all
     * finishes before any insert queued after it. An empty list with clearTable true just empties
     * the table.
     */
    fun batchInsert(categories: List<Category>, clearTable: Boolean) {
        if (clearTable)
            DeleteAllAsyncTask(mCategoryDao).execute()

        for (category in categories) {
            insert(category)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: CategoryDao) :
        AsyncTask<Category, Void, Void>() {

        /**
         * Stores only params[0]; insert starts each task with a single category.
         */
        override fun doInBackground(vararg params: Category): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: CategoryDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
