/*
 * Stores and lists sector rows through a SectorDao fetched from AppDatabase at construction.
 * getAllSectors returns the DAO's list for one langId on the caller's thread. insert and
 * batchInsert queue AsyncTasks and return before the rows are written.
 */
package tj.agroinform.distanceconsultation.repository

import android.content.Context
import android.os.AsyncTask
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.db.SectorDao
import tj.agroinform.distanceconsultation.model.Sector

class SectorRepository(application: Context) {
    private val mSectorDao: SectorDao

    init {
        val db = AppDatabase.getDatabase(application)
        // The !! turns a null result from getDatabase into an exception during construction.
        mSectorDao = db!!.sectorDao()
    }

    fun insert(sector: Sector) {
        InsertAsyncTask(mSectorDao).execute(sector)
    }

    fun getAllSectors(langId: Int): List<Sector> {
        return mSectorDao.getAll(langId)
    }

    fun batchInsert(sectors: List<Sector>, clearTable: Boolean) {
        if (clearTable)
            DeleteAllAsyncTask(mSectorDao).execute()

        for (sector in sectors) {
            insert(sector)
        }
    }

    private class InsertAsyncTask internal constructor(private val mAsyncTaskDao: SectorDao) :
        AsyncTask<Sector, Void, Void>() {

        /**
         * Writes params[0] only; each task carries one sector.
         */
        override fun doInBackground(vararg params: Sector): Void? {
            mAsyncTaskDao.insert(params[0])
            return null
        }
    }

    private class DeleteAllAsyncTask internal constructor(private val mAsyncTaskDao: SectorDao) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            mAsyncTaskDao.deleteAll()
            return null
        }
    }
}
