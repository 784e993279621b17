/*
 * Reads company rows as LiveData and writes them in the background through a CompanyDao taken from
 * AppDatabase when the repository is built. insert wraps one row in its own AsyncTask. batchInsert
 * optionally queues a delete-all task first and then one insert task per company, so all writes
 * finish after the call returns.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.CompanyDao
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanyFullInformation

class CompanyRepository(application: Context) {
    private val mCompanyDao: CompanyDao

    init {
        val db = AppDatabase.getDatabase(application)
        mCompanyDao = db!!.companyDao()
    }

    fun getAllCompanies(langId: Int, sectorId: Int): LiveData<List<Company>> {
        return mCompanyDao.getAll(langId, sectorId)
    }

    fun insert(company: Company) {
        InsertAsyncTask(mCompanyDao).execute(company)
    }

    fun batchInsert(companies: List<Company>, clearTable: Boolean) {
        if (clearTable)
            // Queued before the inserts, and execute runs tasks in queue order, so the table is
            // cleared before the new rows land rather than after.
            DeleteAllAsyncTask(mCompanyDao).execute()

        for (company in companies) {
            insert(company)
        }
    }

    fun getCompanyFullInformationById(companyId: Int, langId: Int): LiveData<CompanyFullInformation> {
        // langId goes first here, opposite to this method's parameter order.
        return mCompanyDao.companyFullInformationById(langId, companyId)
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: CompanyDao) :
        AsyncTask<Company, Void, Void>() {

        override fun doInBackground(vararg params: Company): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: CompanyDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
