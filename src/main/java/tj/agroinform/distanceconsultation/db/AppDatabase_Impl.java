/*
 * Defines the Room database behind nine tables (company, company_sector, languages, countries,
 * oblasts, sector, categories, users, subcategories). It builds the SQLite open helper and tells
 * Room how to create, drop and check each table. It also hands out one lazily built DAO per table.
 * createOpenHelper wires a RoomOpenHelper whose delegate runs createAllTables on a fresh file,
 * validateMigration after migrations, and onOpen on every open. The same nine table names appear
 * in createAllTables, dropAllTables, validateMigration, createInvalidationTracker and
 * clearAllTables, so adding or renaming a table means changing all five together with the matching
 * entity class.
 */
package tj.agroinform.distanceconsultation.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Each DAO field below stays null until its getter first runs. All getters lock on this database
 * instance, so they share one monitor with any other code that synchronizes on it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile is what lets the unlocked first read in companyDao safely see a DAO fully built by
  // another thread; the same holds for every field below.
  private volatile CompanyDao _companyDao;

  private volatile CompanySectorDao _companySectorDao;

  private volatile LanguageDao _languageDao;

  private volatile CountryDao _countryDao;

  private volatile OblastDao _oblastDao;

  private volatile SectorDao _sectorDao;

  private volatile CategoryDao _categoryDao;

  private volatile UserDao _userDao;

  private volatile SubcategoryDao _subcategoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(28) passes 28 as the schema version. When the file holds an older version, Room
    // runs the configured migrations and then validateMigration. The two strings at the end of
    // this call are the identity hash and legacy hash that RoomOpenHelper compares with the row in
    // room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(28) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table gets a single INTEGER primary key and no NOT NULL column, matching the
        // Column entries in validateMigration. IF NOT EXISTS keeps the statement from failing on a
        // file that already holds the table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `company` (`id` INTEGER, `company_id` INTEGER, `name` TEXT, `country_id` INTEGER, `oblast_id` INTEGER, `city` TEXT, `phonenumber` TEXT, `categoryList` TEXT, `categoryNameList` TEXT, `subcategoryList` TEXT, `email` TEXT, `website` TEXT, `description` TEXT, `logo` TEXT, `language_id` INTEGER, `user_id` INTEGER, `rating` REAL, `status` INTEGER, `created_at` TEXT, `audio_tarif` TEXT, `video_tarif` TEXT, `dnevnaya_stavka` TEXT, `minutnaya_stavka` TEXT, `dc_stavka` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `company_sector` (`id` INTEGER, `company_id` INTEGER, `category_id` INTEGER, `subcategory_id` INTEGER, `subcategory_desc` TEXT, `sector_id` INTEGER, `language_Id` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `languages` (`language_id` INTEGER, `name` TEXT, `lang_code` TEXT, `sort` INTEGER, PRIMARY KEY(`language_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `countries` (`id` INTEGER, `country_id` INTEGER, `language_id` INTEGER, `name` TEXT, `country_code` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `oblasts` (`id` INTEGER, `oblast_id` INTEGER, `name` TEXT, `country_id` INTEGER, `language_id` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sector` (`id` INTEGER, `sector_id` INTEGER, `name` TEXT, `language_id` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER, `category_id` INTEGER, `name` TEXT, `language_id` INTEGER, `sector_id` INTEGER, `company_quant` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER, `user_id` INTEGER, `name` TEXT, `email` TEXT, `phone` TEXT, `token` TEXT, `access_token` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `subcategories` (`id` INTEGER, `subcategory_id` INTEGER, `name` TEXT, `language_id` INTEGER, `category_id` INTEGER, `company_quant` INTEGER, PRIMARY KEY(`id`))");
        // room_master_table holds one row with the identity hash. The INSERT OR REPLACE writes the
        // same string that is passed to RoomOpenHelper below; if the two ever differed, the next
        // open would fail Room's identity check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f0359aa9dc4d68d72965bf7463f9cb35\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `company`");
        _db.execSQL("DROP TABLE IF EXISTS `company_sector`");
        _db.execSQL("DROP TABLE IF EXISTS `languages`");
        _db.execSQL("DROP TABLE IF EXISTS `countries`");
        _db.execSQL("DROP TABLE IF EXISTS `oblasts`");
        _db.execSQL("DROP TABLE IF EXISTS `sector`");
        _db.execSQL("DROP TABLE IF EXISTS `categories`");
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `subcategories`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added through the database builder and is null when none
        // were added. They run in list order, after the tables already exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the base class's transaction and query methods have a
        // connection. The invalidation tracker is then set up on this connection, and user
        // callbacks run last so they see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCompany = new HashMap<String, TableInfo.Column>(24);
        // Column arguments are name, declared type, notNull and primary key position. Here `id`
        // gets 1 as the first and only key column, every other column gets 0, and all columns are
        // nullable because notNull is false.
        _columnsCompany.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsCompany.put("company_id", new TableInfo.Column("company_id", "INTEGER", false, 0));
        _columnsCompany.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCompany.put("country_id", new TableInfo.Column("country_id", "INTEGER", false, 0));
        _columnsCompany.put("oblast_id", new TableInfo.Column("oblast_id", "INTEGER", false, 0));
        _columnsCompany.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsCompany.put("phonenumber", new TableInfo.Column("phonenumber", "TEXT", false, 0));
        _columnsCompany.put("categoryList", new TableInfo.Column("categoryList", "TEXT", false, 0));
        _columnsCompany.put("categoryNameList", new TableInfo.Column("categoryNameList", "TEXT", false, 0));
        _columnsCompany.put("subcategoryList", new TableInfo.Column("subcategoryList", "TEXT", false, 0));
        _columnsCompany.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsCompany.put("website", new TableInfo.Column("website", "TEXT", false, 0));
        _columnsCompany.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsCompany.put("logo", new TableInfo.Column("logo", "TEXT", false, 0));
        _columnsCompany.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        _columnsCompany.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0));
        _columnsCompany.put("rating", new TableInfo.Column("rating", "REAL", false, 0));
        _columnsCompany.put("status", new TableInfo.Column("status", "INTEGER", false, 0));
        _columnsCompany.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        _columnsCompany.put("audio_tarif", new TableInfo.Column("audio_tarif", "TEXT", false, 0));
        _columnsCompany.put("video_tarif", new TableInfo.Column("video_tarif", "TEXT", false, 0));
        _columnsCompany.put("dnevnaya_stavka", new TableInfo.Column("dnevnaya_stavka", "TEXT", false, 0));
        _columnsCompany.put("minutnaya_stavka", new TableInfo.Column("minutnaya_stavka", "TEXT", false, 0));
        _columnsCompany.put("dc_stavka", new TableInfo.Column("dc_stavka", "TEXT", false, 0));
        // Empty sets record that the company entity declares no foreign keys and no indices; every
        // other table below uses empty sets the same way.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCompany = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCompany = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCompany = new TableInfo("company", _columnsCompany, _foreignKeysCompany, _indicesCompany);
        final TableInfo _existingCompany = TableInfo.read(_db, "company");
        // The message prints both table descriptions side by side, which shows whether a column
        // name, type, nullability or key position differs.
        if (! _infoCompany.equals(_existingCompany)) {
          throw new IllegalStateException("Migration didn't properly handle company(tj.agroinform.distanceconsultation.model.Company).\n"
                  + " Expected:\n" + _infoCompany + "\n"
                  + " Found:\n" + _existingCompany);
        }
        // The capacity 7 matches the seven columns put into this map; each map below is sized the
        // same way from its own column count.
        final HashMap<String, TableInfo.Column> _columnsCompanySector = new HashMap<String, TableInfo.Column>(7);
        _columnsCompanySector.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsCompanySector.put("company_id", new TableInfo.Column("company_id", "INTEGER", false, 0));
        _columnsCompanySector.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0));
        _columnsCompanySector.put("subcategory_id", new TableInfo.Column("subcategory_id", "INTEGER", false, 0));
        _columnsCompanySector.put("subcategory_desc", new TableInfo.Column("subcategory_desc", "TEXT", false, 0));
        _columnsCompanySector.put("sector_id", new TableInfo.Column("sector_id", "INTEGER", false, 0));
        // The column is spelled `language_Id` with a capital I, as in the CREATE statement for
        // company_sector. The map key and column name must keep that exact spelling.
        _columnsCompanySector.put("language_Id", new TableInfo.Column("language_Id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCompanySector = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCompanySector = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCompanySector = new TableInfo("company_sector", _columnsCompanySector, _foreignKeysCompanySector, _indicesCompanySector);
        final TableInfo _existingCompanySector = TableInfo.read(_db, "company_sector");
        if (! _infoCompanySector.equals(_existingCompanySector)) {
          throw new IllegalStateException("Migration didn't properly handle company_sector(tj.agroinform.distanceconsultation.model.CompanySector).\n"
                  + " Expected:\n" + _infoCompanySector + "\n"
                  + " Found:\n" + _existingCompanySector);
        }
        final HashMap<String, TableInfo.Column> _columnsLanguages = new HashMap<String, TableInfo.Column>(4);
        // languages has no separate `id` column; `language_id` itself is the primary key, so
        // position 1 goes on it.
        _columnsLanguages.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 1));
        _columnsLanguages.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsLanguages.put("lang_code", new TableInfo.Column("lang_code", "TEXT", false, 0));
        _columnsLanguages.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLanguages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLanguages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLanguages = new TableInfo("languages", _columnsLanguages, _foreignKeysLanguages, _indicesLanguages);
        final TableInfo _existingLanguages = TableInfo.read(_db, "languages");
        if (! _infoLanguages.equals(_existingLanguages)) {
          throw new IllegalStateException("Migration didn't properly handle languages(tj.agroinform.distanceconsultation.model.Language).\n"
                  + " Expected:\n" + _infoLanguages + "\n"
                  + " Found:\n" + _existingLanguages);
        }
        final HashMap<String, TableInfo.Column> _columnsCountries = new HashMap<String, TableInfo.Column>(5);
        // countries keeps a row key `id` apart from `country_id`, so two rows may share a
        // country_id with different language_id values. oblasts, sector, categories, users and
        // subcategories follow the same pattern.
        _columnsCountries.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsCountries.put("country_id", new TableInfo.Column("country_id", "INTEGER", false, 0));
        _columnsCountries.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        _columnsCountries.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCountries.put("country_code", new TableInfo.Column("country_code", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCountries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCountries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCountries = new TableInfo("countries", _columnsCountries, _foreignKeysCountries, _indicesCountries);
        final TableInfo _existingCountries = TableInfo.read(_db, "countries");
        if (! _infoCountries.equals(_existingCountries)) {
          throw new IllegalStateException("Migration didn't properly handle countries(tj.agroinform.distanceconsultation.model.Country).\n"
                  + " Expected:\n" + _infoCountries + "\n"
                  + " Found:\n" + _existingCountries);
        }
        final HashMap<String, TableInfo.Column> _columnsOblasts = new HashMap<String, TableInfo.Column>(5);
        _columnsOblasts.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsOblasts.put("oblast_id", new TableInfo.Column("oblast_id", "INTEGER", false, 0));
        _columnsOblasts.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsOblasts.put("country_id", new TableInfo.Column("country_id", "INTEGER", false, 0));
        _columnsOblasts.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOblasts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOblasts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOblasts = new TableInfo("oblasts", _columnsOblasts, _foreignKeysOblasts, _indicesOblasts);
        final TableInfo _existingOblasts = TableInfo.read(_db, "oblasts");
        if (! _infoOblasts.equals(_existingOblasts)) {
          throw new IllegalStateException("Migration didn't properly handle oblasts(tj.agroinform.distanceconsultation.model.Oblast).\n"
                  + " Expected:\n" + _infoOblasts + "\n"
                  + " Found:\n" + _existingOblasts);
        }
        final HashMap<String, TableInfo.Column> _columnsSector = new HashMap<String, TableInfo.Column>(4);
        _columnsSector.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsSector.put("sector_id", new TableInfo.Column("sector_id", "INTEGER", false, 0));
        _columnsSector.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsSector.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSector = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSector = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSector = new TableInfo("sector", _columnsSector, _foreignKeysSector, _indicesSector);
        final TableInfo _existingSector = TableInfo.read(_db, "sector");
        if (! _infoSector.equals(_existingSector)) {
          throw new IllegalStateException("Migration didn't properly handle sector(tj.agroinform.distanceconsultation.model.Sector).\n"
                  + " Expected:\n" + _infoSector + "\n"
                  + " Found:\n" + _existingSector);
        }
        final HashMap<String, TableInfo.Column> _columnsCategories = new HashMap<String, TableInfo.Column>(6);
        _columnsCategories.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsCategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0));
        _columnsCategories.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCategories.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        _columnsCategories.put("sector_id", new TableInfo.Column("sector_id", "INTEGER", false, 0));
        _columnsCategories.put("company_quant", new TableInfo.Column("company_quant", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        final TableInfo _existingCategories = TableInfo.read(_db, "categories");
        if (! _infoCategories.equals(_existingCategories)) {
          throw new IllegalStateException("Migration didn't properly handle categories(tj.agroinform.distanceconsultation.model.Category).\n"
                  + " Expected:\n" + _infoCategories + "\n"
                  + " Found:\n" + _existingCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(7);
        // users keeps token and access_token as nullable TEXT, so a row may exist before either
        // value is known.
        _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsUsers.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0));
        _columnsUsers.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsUsers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0));
        _columnsUsers.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsUsers.put("access_token", new TableInfo.Column("access_token", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(tj.agroinform.distanceconsultation.model.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsSubcategories = new HashMap<String, TableInfo.Column>(6);
        _columnsSubcategories.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsSubcategories.put("subcategory_id", new TableInfo.Column("subcategory_id", "INTEGER", false, 0));
        _columnsSubcategories.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsSubcategories.put("language_id", new TableInfo.Column("language_id", "INTEGER", false, 0));
        _columnsSubcategories.put("category_id", new TableInfo.Column("category_id", "INTEGER", false, 0));
        _columnsSubcategories.put("company_quant", new TableInfo.Column("company_quant", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubcategories = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubcategories = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubcategories = new TableInfo("subcategories", _columnsSubcategories, _foreignKeysSubcategories, _indicesSubcategories);
        final TableInfo _existingSubcategories = TableInfo.read(_db, "subcategories");
        if (! _infoSubcategories.equals(_existingSubcategories)) {
          throw new IllegalStateException("Migration didn't properly handle subcategories(tj.agroinform.distanceconsultation.model.Subcategory).\n"
                  + " Expected:\n" + _infoSubcategories + "\n"
                  + " Found:\n" + _existingSubcategories);
        }
      }
    }, "f0359aa9dc4d68d72965bf7463f9cb35", "1815081793b99a29c290484c1fadc54b");
    // The helper gets the file name from the builder configuration and the callback built above,
    // which drives create, upgrade and open. Under the SupportSQLite contract a null name means an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen at build time makes the real helper. No table is touched here; creation
    // or migration happens on the first getWritableDatabase or getReadableDatabase call.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose writes notify observers such as observable queries. The names must
    // match the CREATE statements exactly, because observers are registered by table name.
    return new InvalidationTracker(this, "company","company_sector","languages","countries","oblasts","sector","categories","users","subcategories");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes,
    // checkpoint and VACUUM below all block.
    super.assertNotMainThread();
    // This call may itself create or migrate the file if it is the first access to the database.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes share one transaction. If any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `company`");
      _db.execSQL("DELETE FROM `company_sector`");
      _db.execSQL("DELETE FROM `languages`");
      _db.execSQL("DELETE FROM `countries`");
      _db.execSQL("DELETE FROM `oblasts`");
      _db.execSQL("DELETE FROM `sector`");
      _db.execSQL("DELETE FROM `categories`");
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `subcategories`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies logged pages back into the main
      // file. The returned cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller had already
      // opened an outer one around this call. In that case the freed space stays in the file.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CompanyDao companyDao() {
    if (_companyDao != null) {
      return _companyDao;
    } else {
      synchronized(this) {
        if(_companyDao == null) {
          _companyDao = new CompanyDao_Impl(this);
        }
        return _companyDao;
      }
    }
  }

  @Override
  public CompanySectorDao companySectorDao() {
    if (_companySectorDao != null) {
      return _companySectorDao;
    } else {
      synchronized(this) {
        if(_companySectorDao == null) {
          _companySectorDao = new CompanySectorDao_Impl(this);
        }
        return _companySectorDao;
      }
    }
  }

  @Override
  public LanguageDao languageDao() {
    if (_languageDao != null) {
      return _languageDao;
    } else {
      synchronized(this) {
        if(_languageDao == null) {
          _languageDao = new LanguageDao_Impl(this);
        }
        return _languageDao;
      }
    }
  }

  @Override
  public CountryDao countryDao() {
    if (_countryDao != null) {
      return _countryDao;
    } else {
      synchronized(this) {
        if(_countryDao == null) {
          _countryDao = new CountryDao_Impl(this);
        }
        return _countryDao;
      }
    }
  }

  @Override
  public OblastDao oblastDao() {
    if (_oblastDao != null) {
      return _oblastDao;
    } else {
      synchronized(this) {
        if(_oblastDao == null) {
          _oblastDao = new OblastDao_Impl(this);
        }
        return _oblastDao;
      }
    }
  }

  @Override
  public SectorDao sectorDao() {
    if (_sectorDao != null) {
      return _sectorDao;
    } else {
      synchronized(this) {
        if(_sectorDao == null) {
          _sectorDao = new SectorDao_Impl(this);
        }
        return _sectorDao;
      }
    }
  }

  @Override
  public CategoryDao categoryDao() {
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  @Override
  public SubcategoryDao subcategoryDao() {
    if (_subcategoryDao != null) {
      return _subcategoryDao;
    } else {
      synchronized(this) {
        if(_subcategoryDao == null) {
          _subcategoryDao = new SubcategoryDao_Impl(this);
        }
        return _subcategoryDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
