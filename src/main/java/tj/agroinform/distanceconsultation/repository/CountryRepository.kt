/*
 * Stores and lists country rows through a CountryDao fetched from AppDatabase at construction.
 * Reads run synchronously and return the DAO's list. Writes are queued as AsyncTasks and finish
 * after the call returns, with batchInsert optionally placing a delete-all task ahead of one
 * insert task per country.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.CountryDao
import tj.agroinform.distanceconsultation.model.Country

class CountryRepository(application: Context) {
    private val mCountryDao: CountryDao

    init {
        val db = AppDatabase.getDatabase(application)
        mCountryDao = db!!.countryDao()
    }

    fun insert(country: Country) {
        InsertAsyncTask(mCountryDao).execute(country)
    }

    fun getAllCountries(langId: Int): List<Country> {
        // Blocks the calling thread until the DAO returns rows filtered by langId, so it sees only
        // writes whose tasks have already finished.
        return mCountryDao.getAll(langId)
    }

    fun batchInsert(countries: List<Country>, clearTable: Boolean) {
        if (clearTable)
            DeleteAllAsyncTask(mCountryDao).execute()

        for (country in countries) {
            insert(country)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: CountryDao) :
        AsyncTask<Country, Void, Void>() {

        override fun doInBackground(vararg params: Country): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: CountryDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
