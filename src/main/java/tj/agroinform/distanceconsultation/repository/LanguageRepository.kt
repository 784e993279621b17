/*
 * Stores and lists language rows through a LanguageDao fetched from AppDatabase at construction.
 * getAllLanguages takes no language filter and returns the DAO's list on the caller's thread.
 * Writes are queued as AsyncTasks, so they complete after the call returns.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.LanguageDao
import tj.agroinform.distanceconsultation.model.Language

class LanguageRepository(application: Context) {
    private val mLanguageDao: LanguageDao

    init {
        val db = AppDatabase.getDatabase(application)
        mLanguageDao = db!!.languageDao()
    }

    fun insert(language: Language) {
        InsertAsyncTask(mLanguageDao).execute(language)
    }

    fun getAllLanguages(): List<Language> {
        return mLanguageDao.getAll()
    }

    fun batchInsert(languages: List<Language>, clearTable: Boolean) {
        if (clearTable)
            // Queued before the insert loop; tasks started with execute run one after another in
            // queue order, so the old rows are removed first.
            DeleteAllAsyncTask(mLanguageDao).execute()

        for (language in languages) {
            insert(language)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: LanguageDao) :
        AsyncTask<Language, Void, Void>() {

        override fun doInBackground(vararg params: Language): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: LanguageDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
