/*
 * Gives read access to company rows through the company DAO taken from the shared AppDatabase in
 * the constructor. Both methods forward straight to that DAO and return its LiveData results, and
 * nothing here writes data.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import androidx.lifecycle.LiveData
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.CompanyDao
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanyFullInformation

/**
 * Репозиторий истории вызовов.
 */
class CallHistoryRepository(application: Context) {
    private val mCompanyDao: CompanyDao

    init {
        val db = AppDatabase.getDatabase(application)
        mCompanyDao = db!!.companyDao()
    }

    fun getAllCompanies(langId: Int, sectorId: Int): LiveData<List<Company>> {
        return mCompanyDao.getAll(langId, sectorId)
    }

    fun getCompanyFullInformationById(
        companyId: Int,
        langId: Int
    ): LiveData<CompanyFullInformation> {
        // Passes langId first and companyId second, the reverse of this method's own parameter
        // order.
        return mCompanyDao.companyFullInformationById(langId, companyId)
    }
}
