/*
 * Declares the Room database that holds nine tables and hands out one shared instance of it.
 * Callers take the instance from getDatabase and reach each table through the matching DAO
 * accessor. Room supplies the implementations behind those abstract accessors. The instance is
 * built on the first call and reused after that.
 */
package tj.agroinform.distanceconsultation.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanySector
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.model.Oblast
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.model.User

/**
 * No migrations are registered, and fallbackToDestructiveMigration is set below, so changing this
 * version number makes Room drop and recreate the tables, which discards every cached row.
 */
@Database(
    entities = [Company::class, CompanySector::class, Language::class, Country::class, Oblast::class,
        Sector::class, Category::class, User::class, Subcategory::class],
    version = 28
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun companyDao(): CompanyDao
    abstract fun companySectorDao(): CompanySectorDao
    abstract fun languageDao(): LanguageDao
    abstract fun countryDao(): CountryDao
    abstract fun oblastDao(): OblastDao
    abstract fun sectorDao(): SectorDao
    abstract fun categoryDao(): CategoryDao
    abstract fun subcategoryDao(): SubcategoryDao
    abstract fun userDao(): UserDao

    companion object {
        /**
         * Volatile makes a value written by one thread visible to other threads that read INSTANCE
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase? {
            // The outer check skips the lock once the database exists. The inner check inside
            // synchronized stops two threads that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the long-lived singleton does not keep a
                // reference to whatever Activity or Service called it first.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
