/*
 * Wraps the subcategory DAO from the app database. Writes are queued as AsyncTask jobs, while
 * reads run directly on the calling thread. batchInsert queues an optional delete-all and then one
 * insert task per item. AsyncTask.execute runs tasks one after another, so the clear finishes
 * before the new rows go in.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.SubcategoryDao
import tj.agroinform.distanceconsultation.model.Subcategory

class SubcategoryRepository(application: Context) {

    private val mSubcategoryDao: SubcategoryDao

    /**
     * The database is looked up once per repository. A null result makes construction throw
     * NullPointerException, so every instance holds a DAO.
     */
    init {
        val db =
            AppDatabase.getDatabase(
                application
            )
        if (db != null) {
            mSubcategoryDao = db.subcategoryDao()
        } else {
            throw NullPointerException()
        }
    }

    fun insert(subcategory: Subcategory) {
        InsertAsyncTask(mSubcategoryDao).execute(subcategory)
    }

    /**
     * The flag picks the DAO query: true uses the company-quantity query, false or omitted uses
     * the plain one, and an explicit null throws NullPointerException.
     */
    fun getSubcategoriesByCategoryId(categoryId: Int, langId: Int, isCompanyQuant: Boolean? = false): List<Subcategory> {
        return if (isCompanyQuant != null) {
            if (isCompanyQuant) {
                mSubcategoryDao.getAllCompanyQuantByCategoryId(categoryId, langId)
            } else {
                mSubcategoryDao.getSubcategoriesByCategoryId(categoryId, langId)
            }
        } else {
            throw NullPointerException()
        }
    }

    fun batchInsert(subcategories: List<Subcategory>, clearTable: Boolean) {
        if (clearTable) {
            DeleteAllAsyncTask(mSubcategoryDao).execute()
        }
        // Each item gets its own task, so a list of three queues three separate inserts after any
        // delete.
        for (item in subcategories) {
            insert(item)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: SubcategoryDao) :
        AsyncTask<Subcategory, Void, Void?>() {
        override fun doInBackground(vararg params: Subcategory): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: SubcategoryDao) :
        AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
