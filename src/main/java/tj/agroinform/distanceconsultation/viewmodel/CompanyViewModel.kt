/*
 * Exposes the company list for the current language and sector. The list is requested once from
 * CompanyRepository when the view model is created, and inserts go to the same repository.
 */
package tj.agroinform.distanceconsultation.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.repository.CompanyRepository
import tj.agroinform.distanceconsultation.utils.Helper

class CompanyViewModel(application: Application) : AndroidViewModel(application) {

    private val mRepository: CompanyRepository
    internal val mAllCompanies: LiveData<List<Company>>

    init {
        mRepository = CompanyRepository(application)
        val languageId = Helper.getCurrentLanguageId(application)
        // The language and sector are read only here, so they stay fixed for this instance; the
        // sector id must already be set.
        mAllCompanies = mRepository.getAllCompanies(languageId, Helper.mCurrentCompanySectorId!!)
    }

    internal fun insert(company: Company) {
        mRepository.insert(company)
    }

    fun getCompany(position: Int): Company {
        // The list must have emitted a value, and position must lie within it.
        return mAllCompanies.value!![position]
    }
}
