/*
 * Stores company rows in the local SQLite database through Room and reads them back in two forms:
 * a list filtered by language and sector, or one company joined with its country, oblast and
 * sector labels. Writes go through one insertion adapter and one shared delete statement, and each
 * runs in its own transaction, so a thrown error rolls it back. Reads return LiveData whose
 * compute step runs the query on the database's query executor. That step also registers a table
 * observer, so a later change to any joined table reruns the query and pushes a fresh result.
 */
package tj.agroinform.distanceconsultation.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tj.agroinform.distanceconsultation.model.Category;
import tj.agroinform.distanceconsultation.model.Company;
import tj.agroinform.distanceconsultation.model.CompanyFullInformation;
import tj.agroinform.distanceconsultation.model.CompanySector;
import tj.agroinform.distanceconsultation.model.Country;
import tj.agroinform.distanceconsultation.model.Oblast;
import tj.agroinform.distanceconsultation.model.Subcategory;

/**
 * Each instance is tied to one RoomDatabase, and its insert adapter and delete statement are
 * reused across calls.
 */
public final class CompanyDao_Impl implements CompanyDao {
    /**
     * Every statement, transaction and query here runs against this database, which also supplies
     * the query executor and invalidation tracker used by the LiveData reads.
     */
    private final RoomDatabase __db;

    /**
     * Holds the INSERT text and the binding logic for a Company, and is reused by every insert
     * call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCompany;

    /**
     * Shared DELETE for the whole company table; each acquire must be paired with a release so the
     * next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Builds the insert adapter and the delete statement once per DAO instance.
     */
    public CompanyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCompany = new EntityInsertionAdapter<Company>(__db) {
            @Override
            public String createQuery() {
                // The 24 placeholders follow the listed column order, and bind below must use the
                // same 1-based indexes. OR ABORT makes a constraint violation, such as a duplicate
                // unique key, throw and undo the current statement.
                return "INSERT OR ABORT INTO `company`(`id`,`company_id`,`name`,`country_id`,`oblast_id`,`city`,`phonenumber`,`categoryList`,`categoryNameList`,`subcategoryList`,`email`,`website`,`description`,`logo`,`language_id`,`user_id`,`rating`,`status`,`created_at`,`audio_tarif`,`video_tarif`,`dnevnaya_stavka`,`minutnaya_stavka`,`dc_stavka`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Company value) {
                // Each nullable getter is checked first so a missing value binds SQL NULL instead
                // of failing on unboxing. The index is the column's position in the INSERT, e.g.
                // index 1 is id and index 24 is dc_stavka.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getCompanyId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getCompanyId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getCountryId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getCountryId());
                }
                if (value.getOblastId() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getOblastId());
                }
                if (value.getCity() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCity());
                }
                if (value.getPhoneNumber() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPhoneNumber());
                }
                if (value.getCategoryList() == null) {
                    stmt.bindNull(8);
                } else {
                    // categoryList, categoryNameList and subcategoryList are stored as plain
                    // strings; getAll fills these fields from comma-joined group_concat results
                    // rather than from these columns.
                    stmt.bindString(8, value.getCategoryList());
                }
                if (value.getCategoryNameList() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getCategoryNameList());
                }
                if (value.getSubcategoryList() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSubcategoryList());
                }
                if (value.getEmail() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getEmail());
                }
                if (value.getWebsite() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getWebsite());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDescription());
                }
                if (value.getLogo() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getLogo());
                }
                if (value.getLanguageId() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, value.getLanguageId());
                }
                if (value.getUserId() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.getUserId());
                }
                if (value.getRating() == null) {
                    stmt.bindNull(17);
                } else {
                    // Rating is written with bindDouble here, but both queries read it back with
                    // getFloat.
                    stmt.bindDouble(17, value.getRating());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, value.getStatus());
                }
                if (value.getCreatedAt() == null) {
                    stmt.bindNull(19);
                } else {
                    // created_at and the tariff and rate fields are all stored as text, not
                    // numbers.
                    stmt.bindString(19, value.getCreatedAt());
                }
                if (value.getAudioTarif() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getAudioTarif());
                }
                if (value.getVideoTarif() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.getVideoTarif());
                }
                if (value.getDnevnayaStavka() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getDnevnayaStavka());
                }
                if (value.getMinutnayaStavka() == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.getMinutnayaStavka());
                }
                if (value.getDcStavka() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getDcStavka());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row of the company table goes.
                final String _query = "Delete from company";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Company company) {
        // If the adapter throws, for example on an aborted constraint, setTransactionSuccessful is
        // skipped and endTransaction rolls the write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCompany.insert(company);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Removes every company row; because both read queries observe the company table, their
     * LiveData results recompute afterwards.
     */
    @Override
    public void deleteAll() {
        // The statement is taken before the transaction and handed back in the finally block after
        // the transaction ends, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // The returned count of deleted rows is not used.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Returns a LiveData list for one language and sector, with one entry per company ordered by
     * rating, highest first; only the ten selected columns are mapped.
     */
    @Override
    public LiveData<List<Company>> getAll(int lang, int sectorId) {
        // Starts from company_sector, so each joined row is one sector entry, then joins its
        // company and the category name in the requested language. The WHERE keeps only companies
        // in language lang and sector sectorId, and grouping collapses the result to one row per
        // company. group_concat skips NULLs and joins values with commas, so a company with sector
        // rows for categories 3 and 7 yields categoryList "3,7"; SQLite does not guarantee the
        // order inside the list.
        final String _sql = "SELECT company.company_id, company.name, company.logo, group_concat(company_sector.category_id) as categoryList, group_concat(categories.name) as categoryNameList, group_concat(company_sector.subcategory_id) as subcategoryList, company.country_id, company.rating, company.created_at, company.user_id FROM company_sector left join company on company_sector.company_id=company.company_id left join categories on company_sector.category_id=categories.category_id AND categories.language_id=? WHERE company.language_id = ? and company_sector.sector_id = ? GROUP BY company_sector.company_id order by company.rating DESC ";
        // Takes a pooled query object with room for three arguments; it stays bound for the life
        // of the returned LiveData and is released only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // The placeholders appear in the SQL in this order: categories.language_id,
        // company.language_id, sector_id. So lang is bound twice before sectorId.
        _statement.bindLong(_argIndex, lang);
        _argIndex = 2;
        _statement.bindLong(_argIndex, lang);
        _argIndex = 3;
        _statement.bindLong(_argIndex, sectorId);
        // The query does not run here; compute runs on the query executor once the LiveData is
        // active and again after each invalidation.
        return new ComputableLiveData<List<Company>>(__db.getQueryExecutor()) {
            // Kept as a field so the tracker's weak reference stays reachable for as long as this
            // object lives.
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<Company> compute() {
                // Registered lazily on the first compute and only once, because compute runs again
                // after every invalidation.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("company_sector","company","categories") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // Marks the data stale so compute reruns on the executor and the
                            // LiveData receives the new list.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Positions are looked up by name on each run; each name must match a column
                    // or alias in the SELECT, or getColumnIndexOrThrow throws
                    // IllegalArgumentException.
                    final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
                    final int _cursorIndexOfCategoryList = _cursor.getColumnIndexOrThrow("categoryList");
                    final int _cursorIndexOfCategoryNameList = _cursor.getColumnIndexOrThrow("categoryNameList");
                    final int _cursorIndexOfSubcategoryList = _cursor.getColumnIndexOrThrow("subcategoryList");
                    final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("country_id");
                    final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
                    final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
                    // An empty result gives an empty list, never null. Fields outside the ten
                    // selected, such as email or description, keep whatever a new Company holds.
                    final List<Company> _result = new ArrayList<Company>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Company _item;
                        _item = new Company();
                        final Integer _tmpCompanyId;
                        // Integer columns are checked with isNull first because getInt would turn
                        // NULL into 0; string columns skip the check since getString returns null
                        // for NULL.
                        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
                            _tmpCompanyId = null;
                        } else {
                            _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
                        }
                        _item.setCompanyId(_tmpCompanyId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final String _tmpLogo;
                        _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
                        _item.setLogo(_tmpLogo);
                        final String _tmpCategoryList;
                        _tmpCategoryList = _cursor.getString(_cursorIndexOfCategoryList);
                        _item.setCategoryList(_tmpCategoryList);
                        final String _tmpCategoryNameList;
                        _tmpCategoryNameList = _cursor.getString(_cursorIndexOfCategoryNameList);
                        _item.setCategoryNameList(_tmpCategoryNameList);
                        final String _tmpSubcategoryList;
                        _tmpSubcategoryList = _cursor.getString(_cursorIndexOfSubcategoryList);
                        _item.setSubcategoryList(_tmpSubcategoryList);
                        final Integer _tmpCountryId;
                        if (_cursor.isNull(_cursorIndexOfCountryId)) {
                            _tmpCountryId = null;
                        } else {
                            _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
                        }
                        _item.setCountryId(_tmpCountryId);
                        final Float _tmpRating;
                        if (_cursor.isNull(_cursorIndexOfRating)) {
                            _tmpRating = null;
                        } else {
                            // getFloat yields a Float even though insert stored the rating with
                            // bindDouble.
                            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
                        }
                        _item.setRating(_tmpRating);
                        final String _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        _item.setCreatedAt(_tmpCreatedAt);
                        final Integer _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                        }
                        _item.setUserId(_tmpUserId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally so an exception while mapping a row does not leak the
                    // cursor.
                    _cursor.close();
                }
            }

            // Returns the pooled query object only when this wrapper is garbage collected, because
            // compute reuses the same bound statement on every rerun.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData holding one company with its country, oblast and concatenated sector
     * labels in language langId, or null when nothing matches.
     */
    @Override
    public LiveData<CompanyFullInformation> companyFullInformationById(int langId, int companyId) {
        // Joins one company's sector rows with the company, its country and oblast, and the
        // category and subcategory names. Each join filters on langId inside its ON clause.
        // Because the WHERE tests company.company_id, only sector rows whose company matched
        // survive, and grouping on company_sector.company_id leaves at most one row. The com_,
        // coun_ and obl_ prefixes keep the repeated id and name columns apart for the cursor
        // lookups below.
        final String _sql = "SELECT company.company_id as com_company_id, company.name as com_name, company.country_id as com_country_id, company.city as com_city, company.phonenumber as com_phonenumber, company.email as com_email, company.website as com_website, company.description as com_description, company.logo as com_logo, company.language_id as com_language_id, company.rating as com_rating, company.audio_tarif as com_audio_tarif, company.video_tarif as com_video_tarif, company.user_id as com_user_id, countries.country_id as coun_id, countries.name as coun_name, oblasts.oblast_id as obl_id, oblasts.name as obl_name, group_concat(company_sector.subcategory_desc) as com_sec_subcategory_desc, group_concat(categories.name) as cat_name, group_concat(subcategories.name) as subcat_name from company_sector left join company on (company.company_id = company_sector.company_id and company.language_id = ?) left join countries on (company.country_id = countries.country_id AND countries.language_id = ?) left join oblasts on (company.oblast_id = oblasts.oblast_id AND oblasts.language_id = ?) left join categories on (company_sector.category_id = categories.category_id AND categories.language_id = ?) left join subcategories on (company_sector.subcategory_id = subcategories.subcategory_id AND subcategories.language_id = ?) where company.company_id=? group by company_sector.company_id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
        // The first five placeholders are the language filters for company, countries, oblasts,
        // categories and subcategories, in that order, and the sixth is the company id.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, langId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, langId);
        _argIndex = 3;
        _statement.bindLong(_argIndex, langId);
        _argIndex = 4;
        _statement.bindLong(_argIndex, langId);
        _argIndex = 5;
        _statement.bindLong(_argIndex, langId);
        _argIndex = 6;
        _statement.bindLong(_argIndex, companyId);
        // Same lazy pattern as getAll: nothing runs until the LiveData is observed, and the
        // statement lives as long as this wrapper.
        return new ComputableLiveData<CompanyFullInformation>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected CompanyFullInformation compute() {
                // Watches all six joined tables, so a change to the countries table alone also
                // reruns the query.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("company_sector","company","countries","oblasts","categories","subcategories") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Runs on the query executor thread with the same bound statement on each rerun.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("com_company_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("com_name");
                    final int _cursorIndexOfCountryId = _cursor.getColumnIndexOrThrow("com_country_id");
                    final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("com_city");
                    final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("com_phonenumber");
                    final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("com_email");
                    final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("com_website");
                    final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("com_description");
                    final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("com_logo");
                    final int _cursorIndexOfLanguageId = _cursor.getColumnIndexOrThrow("com_language_id");
                    final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("com_rating");
                    final int _cursorIndexOfAudioTarif = _cursor.getColumnIndexOrThrow("com_audio_tarif");
                    final int _cursorIndexOfVideoTarif = _cursor.getColumnIndexOrThrow("com_video_tarif");
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("com_user_id");
                    // Despite the name suffixes, these indexes point at the prefixed country,
                    // oblast, category and subcategory columns, not at company fields.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("coun_id");
                    final int _cursorIndexOfName_1 = _cursor.getColumnIndexOrThrow("coun_name");
                    final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("obl_id");
                    final int _cursorIndexOfName_2 = _cursor.getColumnIndexOrThrow("obl_name");
                    final int _cursorIndexOfSubcategoryDesc = _cursor.getColumnIndexOrThrow("com_sec_subcategory_desc");
                    final int _cursorIndexOfName_3 = _cursor.getColumnIndexOrThrow("cat_name");
                    final int _cursorIndexOfName_4 = _cursor.getColumnIndexOrThrow("subcat_name");
                    final CompanyFullInformation _result;
                    // Only the first row is read. No row at all, as when the company has no sector
                    // rows or no row in that language, makes the LiveData hold null.
                    if(_cursor.moveToFirst()) {
                        final Company _tmpCompany;
                        // A Company is built unless all fourteen company columns are NULL; a
                        // single non-null column, such as the name, is enough to create it.
                        if (! (_cursor.isNull(_cursorIndexOfCompanyId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfCountryId) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfPhoneNumber) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfWebsite) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfLogo) && _cursor.isNull(_cursorIndexOfLanguageId) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfAudioTarif) && _cursor.isNull(_cursorIndexOfVideoTarif) && _cursor.isNull(_cursorIndexOfUserId))) {
                            _tmpCompany = new Company();
                            final Integer _tmpCompanyId;
                            if (_cursor.isNull(_cursorIndexOfCompanyId)) {
                                _tmpCompanyId = null;
                            } else {
                                _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
                            }
                            _tmpCompany.setCompanyId(_tmpCompanyId);
                            final String _tmpName;
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                            _tmpCompany.setName(_tmpName);
                            final Integer _tmpCountryId;
                            if (_cursor.isNull(_cursorIndexOfCountryId)) {
                                _tmpCountryId = null;
                            } else {
                                _tmpCountryId = _cursor.getInt(_cursorIndexOfCountryId);
                            }
                            _tmpCompany.setCountryId(_tmpCountryId);
                            final String _tmpCity;
                            _tmpCity = _cursor.getString(_cursorIndexOfCity);
                            _tmpCompany.setCity(_tmpCity);
                            final String _tmpPhoneNumber;
                            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                            _tmpCompany.setPhoneNumber(_tmpPhoneNumber);
                            final String _tmpEmail;
                            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                            _tmpCompany.setEmail(_tmpEmail);
                            final String _tmpWebsite;
                            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
                            _tmpCompany.setWebsite(_tmpWebsite);
                            final String _tmpDescription;
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                            _tmpCompany.setDescription(_tmpDescription);
                            final String _tmpLogo;
                            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
                            _tmpCompany.setLogo(_tmpLogo);
                            final Integer _tmpLanguageId;
                            if (_cursor.isNull(_cursorIndexOfLanguageId)) {
                                _tmpLanguageId = null;
                            } else {
                                _tmpLanguageId = _cursor.getInt(_cursorIndexOfLanguageId);
                            }
                            _tmpCompany.setLanguageId(_tmpLanguageId);
                            final Float _tmpRating;
                            if (_cursor.isNull(_cursorIndexOfRating)) {
                                _tmpRating = null;
                            } else {
                                _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
                            }
                            _tmpCompany.setRating(_tmpRating);
                            final String _tmpAudioTarif;
                            _tmpAudioTarif = _cursor.getString(_cursorIndexOfAudioTarif);
                            _tmpCompany.setAudioTarif(_tmpAudioTarif);
                            final String _tmpVideoTarif;
                            _tmpVideoTarif = _cursor.getString(_cursorIndexOfVideoTarif);
                            _tmpCompany.setVideoTarif(_tmpVideoTarif);
                            final Integer _tmpUserId;
                            if (_cursor.isNull(_cursorIndexOfUserId)) {
                                _tmpUserId = null;
                            } else {
                                _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                            }
                            _tmpCompany.setUserId(_tmpUserId);
                        }  else  {
                            _tmpCompany = null;
                        }
                        final Country _tmpCountry;
                        // Same rule for the country: if coun_id and coun_name are both NULL, as
                        // when no country matched the language, country stays null. With id 5 and
                        // no name, a Country with id 5 and a null name is still created.
                        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName_1))) {
                            _tmpCountry = new Country();
                            final Integer _tmpId;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                            }
                            _tmpCountry.setId(_tmpId);
                            final String _tmpName_1;
                            _tmpName_1 = _cursor.getString(_cursorIndexOfName_1);
                            _tmpCountry.setName(_tmpName_1);
                        }  else  {
                            _tmpCountry = null;
                        }
                        final Oblast _tmpOblast;
                        if (! (_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfName_2))) {
                            _tmpOblast = new Oblast();
                            final Integer _tmpId_1;
                            if (_cursor.isNull(_cursorIndexOfId_1)) {
                                _tmpId_1 = null;
                            } else {
                                _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1);
                            }
                            _tmpOblast.setId(_tmpId_1);
                            final String _tmpName_2;
                            _tmpName_2 = _cursor.getString(_cursorIndexOfName_2);
                            _tmpOblast.setName(_tmpName_2);
                        }  else  {
                            _tmpOblast = null;
                        }
                        final CompanySector _tmpCompanySector;
                        // The sector, category and subcategory objects each carry only
                        // comma-joined text from group_concat; two sector rows named A and B give
                        // category name "A,B". A NULL aggregate means no non-null value in the
                        // group and leaves that object null.
                        if (! (_cursor.isNull(_cursorIndexOfSubcategoryDesc))) {
                            _tmpCompanySector = new CompanySector();
                            final String _tmpSubcategoryDesc;
                            _tmpSubcategoryDesc = _cursor.getString(_cursorIndexOfSubcategoryDesc);
                            _tmpCompanySector.setSubcategoryDesc(_tmpSubcategoryDesc);
                        }  else  {
                            _tmpCompanySector = null;
                        }
                        final Category _tmpCategory;
                        if (! (_cursor.isNull(_cursorIndexOfName_3))) {
                            _tmpCategory = new Category();
                            final String _tmpName_3;
                            _tmpName_3 = _cursor.getString(_cursorIndexOfName_3);
                            _tmpCategory.setName(_tmpName_3);
                        }  else  {
                            _tmpCategory = null;
                        }
                        final Subcategory _tmpSubcategory;
                        if (! (_cursor.isNull(_cursorIndexOfName_4))) {
                            _tmpSubcategory = new Subcategory();
                            final String _tmpName_4;
                            _tmpName_4 = _cursor.getString(_cursorIndexOfName_4);
                            _tmpSubcategory.setName(_tmpName_4);
                        }  else  {
                            _tmpSubcategory = null;
                        }
                        // The wrapper is created whenever a row exists, even if every part inside
                        // it is null.
                        _result = new CompanyFullInformation();
                        _result.setCompany(_tmpCompany);
                        _result.setCountry(_tmpCountry);
                        _result.setOblast(_tmpOblast);
                        _result.setCompanySector(_tmpCompanySector);
                        _result.setCategory(_tmpCategory);
                        _result.setSubcategory(_tmpSubcategory);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed in finally so a failure while mapping the row does not leak the
                    // cursor.
                    _cursor.close();
                }
            }

            // Releases the pooled statement only when this wrapper is garbage collected, since
            // every rerun of compute binds nothing new.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }
}
