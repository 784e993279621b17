/*
 * Shows a company passed in the intent on the add-company layout, filling the title and name and
 * offering cascading country, oblast, sector, category and subcategory choices. Countries, oblasts
 * and sectors are read once, in that order, on one background thread. Oblasts stay in memory and
 * are filtered on each country pick, while categories and subcategories are re-read from their
 * repositories on every pick. Each row of category spinner, subcategory spinner and description
 * field is built in code and stored at the same index in three parallel lists. That index is the
 * row number the Handlers receive and the position written in the value lists.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputFilter
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.Executors
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Oblast
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.repository.CategoryRepository
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.OblastRepository
import tj.agroinform.distanceconsultation.repository.SectorRepository
import tj.agroinform.distanceconsultation.repository.SubcategoryRepository
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.adapter.CategorySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.CountrySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.OblastSpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.SectorSpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.SubcategorySpinnerAdapter

/**
 * Company profile screen that reuses the add-company layout. Country filters oblasts, sector loads
 * categories, and category loads subcategories. Loading runs on executor threads, and adapters are
 * handed back to the main thread, through the Handlers or runOnUiThread.
 */
class UpdateCompany : AppCompatActivity() {

    /**
     * Every oblast in the current language, read once in the background; country picks filter this
     * list instead of querying again.
     */
    private var mAllOblasts: List<Oblast>? = null
    /**
     * Null when the intent carries no `selected_company` extra or that extra is not a Company.
     */
    private var mCompany: Company? = null
    private var mSelectedCountry: Country? = null
    private var mSelectedOblast: Oblast? = null
    var mSelectedSector: Sector? = null
    /**
     * Replaced on the background thread by the repository result plus a placeholder at index 0;
     * the sector adapter is built from it on the UI thread.
     */
    private var mSectors: MutableList<Sector> = mutableListOf<Sector>()
    private var mCountrySpinnerAdapter: CountrySpinnerAdapter? = null
    private var mOblastSpinnerAdapter: OblastSpinnerAdapter? = null
    var mSectorSpinnerAdapter: SectorSpinnerAdapter? = null


    //Categories
    private var arrCategories = arrayListOf<Spinner>()
    /**
     * One adapter shared by every category spinner and rebuilt on each sector pick; the category
     * listeners look positions up in it rather than in their own spinner's adapter.
     */
    var mCategorySpinnerAdapter: CategorySpinnerAdapter? = null
    /**
     * Created on the main thread in onCreate, so handleMessage runs there; `what` is the index in
     * arrCategories whose spinner gets the current category adapter.
     */
    var mCategoryHandler: Handler? = null

    //Subcategories
    private var arrSubcategories = arrayListOf<Spinner>()
    /**
     * Shared by all subcategory spinners like the category adapter, and rebuilt on each category
     * pick.
     */
    var mSubcategorySpinnerAdapter: SubcategorySpinnerAdapter? = null
    /**
     * A `what` of zero or more sets the adapter on that subcategory spinner, and -1 clears the
     * adapter of the first one.
     */
    var mSubcategoryHandler: Handler? = null

    //Subcategory description
    private var arrSubcategoriesDescription = arrayListOf<EditText>()

    //Values
    var categoriesValue = arrayListOf<Int>()
    /**
     * Subcategory ids by row index, filled by the subcategory listeners.
     */
    var subcategoriesValue = arrayListOf<Int>()
    /**
     * Filled only by subcategoryDescriptions(false), one entry per description field in row order.
     */
    var subcategoriesDescriptionValue = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_company)

        // `as?` turns a missing or mistyped extra into null instead of throwing.
        mCompany = intent.getSerializableExtra("selected_company") as? Company

        fillFields()

        val countrySpinner = findViewById<Spinner>(R.id.add_company_country_spinner)
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder Country whose countryId is null, so picking it
                // keeps only oblasts whose countryId is also null.
                mSelectedCountry = mCountrySpinnerAdapter?.getItem(position)!!

                val countryOblasts = mutableListOf<Oblast>()
                // If the background load has not yet set mAllOblasts, the `?.` skips the loop and
                // the oblast spinner gets an empty list.
                mAllOblasts?.forEach {
                    if (it.countryId == mSelectedCountry!!.countryId) {
                        countryOblasts.add(it)
                    }
                }

                // A new adapter replaces the old one on every country pick, so the oblast spinner
                // always shows only the chosen country's oblasts.
                mOblastSpinnerAdapter = OblastSpinnerAdapter(application, ArrayList(countryOblasts))
                val oblastSpinner = findViewById<Spinner>(R.id.add_company_oblast_spinner)
                oblastSpinner.adapter = mOblastSpinnerAdapter
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        val oblastSpinner = findViewById<Spinner>(R.id.add_company_oblast_spinner)
        oblastSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                mSelectedOblast = mOblastSpinnerAdapter?.getItem(position)!!
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }

        val listOfSectorsSpinner = findViewById<Spinner>(R.id.add_company_list_of_sectors)
        listOfSectorsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                //If select other sector then clear fields of categories and subcategories
                val linearLayoutGroup = findViewById<LinearLayout>(R.id.category_subcategory_group)
                // Rows are inserted before the group's last child, so index 1 holds a generated
                // row. For example, four children drop to two, and one fresh row then brings the
                // count to three.
                if (linearLayoutGroup.childCount > 2) {
                    while (linearLayoutGroup.childCount > 2) {
                        if (linearLayoutGroup.getChildAt(1) is LinearLayout) {
                            linearLayoutGroup.removeViewAt(1)
                        }
                    }
                    categoriesValue.clear()
                    subcategoriesValue.clear()
                    subcategoriesDescriptionValue.clear()
                    // Blanks the text of every description field still listed, before the lists
                    // are emptied below.
                    subcategoryDescriptions(true)

                    // The removed rows leave the row lists too, and one empty row takes their place.
                    arrCategories.clear()
                    arrSubcategories.clear()
                    arrSubcategoriesDescription.clear()
                    generateCategoryAndSubcategory()
                }

                mSelectedSector = mSectorSpinnerAdapter?.getItem(position)!!

                // The placeholder sector at index 0 has a null sectorId, so choosing it loads no
                // categories.
                if (mSelectedSector!!.sectorId != null) {
                    val executorThread = Executors.newSingleThreadExecutor()
                    executorThread.execute {
                        val categories = ArrayList(fetchCategories(mSelectedSector!!.sectorId!!))
                        // A null-id placeholder at position 0 makes each category spinner open on
                        // a prompt that the category listener ignores.
                        categories.add(0, Category(null, getString(R.string.select_category), null, null))
                        mCategorySpinnerAdapter = CategorySpinnerAdapter(application, categories)

                        // Message 0 puts the new categories on the first row's spinner only, and
                        // -1 detaches the first subcategory spinner from the previous sector's
                        // subcategories.
                        mCategoryHandler?.sendEmptyMessage(0)
                        mSubcategoryHandler?.sendEmptyMessage(-1)
                    }
                    // shutdown lets the task already submitted finish and then ends the thread; no
                    // other task is queued.
                    executorThread.shutdown()
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        // The three loads run one after another on a single thread, so sectors become available
        // only after countries and oblasts have been read.
        val executorThread = Executors.newSingleThreadExecutor()
        executorThread.execute {
            fetchCountries()
            fetchOblasts()
            fetchSectors()
        }
        executorThread.shutdown()

        // Builds the first empty row before the Handlers exist; results from the background thread
        // go through `?.`, so a message sent while a Handler is still null is skipped.
        generateCategoryAndSubcategory()

        mCategoryHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Negative codes are ignored here; only the subcategory Handler treats -1 as a
                // clear request.
                if (msg.what > -1) {
                    arrCategories[msg.what].adapter = mCategorySpinnerAdapter
                }
            }
        }

        mSubcategoryHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what > -1) {
                    arrSubcategories[msg.what].adapter = mSubcategorySpinnerAdapter
                } else {
                    arrSubcategories[0].adapter = null
                }
            }
        }
    }

    /**
     * Sets only the title and the name field; a null company gives an empty name.
     */
    private fun fillFields() {
        val title = findViewById<TextView>(R.id.add_company_title)
        title.text = getString(R.string.company_profile)

        val companyName = findViewById<EditText>(R.id.add_company_name)
        companyName.setText(mCompany?.name)


    }

    //COUNTRY AND OBLAST
    private fun fetchCountries() {
        val countryRepository = CountryRepository(this)
        // Runs on the background thread; only the adapter and spinner steps below are moved to the
        // UI thread.
        val countries = ArrayList(countryRepository.getAllCountries(Helper.getCurrentLanguageId(this)))
        // The null-id prompt at index 0 is the entry the country listener sees first.
        countries.add(0, Country(null, null, getString(R.string.select_country), null))
        runOnUiThread {
            mCountrySpinnerAdapter = CountrySpinnerAdapter(this, countries)
            val countrySpinner = findViewById<Spinner>(R.id.add_company_country_spinner)
            countrySpinner.adapter = mCountrySpinnerAdapter
        }
    }

    private fun fetchOblasts() {
        val oblastRepository = OblastRepository(this)
        // Stored without a placeholder; the country listener filters this list and builds the
        // oblast adapter itself.
        mAllOblasts = oblastRepository.getOblastsInLanguage(Helper.getCurrentLanguageId(this))
    }

    //SECTOR
    private fun fetchSectors() {
        val sectorRepository = SectorRepository(this)
        mSectors = ArrayList(sectorRepository.getAllSectors(Helper.getCurrentLanguageId(this)))
        mSectors.add(0, Sector(null, getString(R.string.select_sector), null))
        runOnUiThread {
            mSectorSpinnerAdapter = SectorSpinnerAdapter(this, mSectors)
            val listOfSectorsSpinner = findViewById<Spinner>(R.id.add_company_list_of_sectors)
            listOfSectorsSpinner.adapter = mSectorSpinnerAdapter
        }
    }


    //CATEGORY AND SUBCATEGORY

    fun fetchCategories(sectorId: Int) : List<Category> {
        val categoryRepository = CategoryRepository(this)
        return categoryRepository.getCategoriesBySectorId(sectorId, Helper.getCurrentLanguageId(this))
    }

    fun fetchSubcategories(categoryId: Int) : List<Subcategory> {
        val subcategoryRepository = SubcategoryRepository(this)
        return subcategoryRepository.getSubcategoriesByCategoryId(categoryId, Helper.getCurrentLanguageId(this))
    }

    /**
     * With true, it empties each description field. With false, it appends each field's text and
     * keeps earlier entries, so a second call adds the same texts again.
     */
    fun subcategoryDescriptions(isClearText: Boolean = false) {
        arrSubcategoriesDescription.forEachIndexed { index, editText ->
            if (isClearText) {
                editText.setText(null)
            } else {
                subcategoriesDescriptionValue.add(editText.text.toString())
            }
        }
    }


    /**
     * Builds one row of category label and spinner, subcategory label and spinner, and description
     * field, and adds each input to its list so all three lists grow together.
     */
    private fun generateCategoryAndSubcategory() {

        //initialize params
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        //categories
        val categoryLabel = TextView(this)
        categoryLabel.text = getString(R.string.select_category)
        categoryLabel.layoutParams = params

        val category = Spinner(this)
        category.layoutParams = params
        // A row created after categories are loaded starts with the current shared category
        // adapter, or with none if nothing is loaded yet.
        category.adapter = mCategorySpinnerAdapter
        arrCategories.add(category)

        //subcategories
        val subcategoryLabel = TextView(this)
        subcategoryLabel.text = getString(R.string.select_subcategory)
        subcategoryLabel.layoutParams = params

        val subcategory = Spinner(this)
        subcategory.layoutParams = params
        subcategory.adapter = mSubcategorySpinnerAdapter
        arrSubcategories.add(subcategory)

        //subcategory description
        val subcategoryDescription = EditText(this)
        val titleSubcategoryDescription = TextInputLayout(this)

        titleSubcategoryDescription.layoutParams = params
        subcategoryDescription.layoutParams = params
        subcategoryDescription.maxLines = 1
        // The length filter caps the typed description at 50 characters, matching the hint below.
        subcategoryDescription.filters = arrayOf(InputFilter.LengthFilter(50))
        arrSubcategoriesDescription.add(subcategoryDescription)
        titleSubcategoryDescription.addView(subcategoryDescription)
        titleSubcategoryDescription.hint = "${getString(R.string.subcategory_description)} ${getString(R.string.max_50_symbols)}"

        //initialize dynamic layout
        val dynamicCategorySubcategoryLayout = LinearLayout(this)
        val paramsDynamicCategorySubcategoryLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // setMargins takes pixels, so the 10 above and below each row is not scaled by screen
        // density.
        paramsDynamicCategorySubcategoryLayout.setMargins(0, 10, 0, 10)
        dynamicCategorySubcategoryLayout.orientation = LinearLayout.VERTICAL
        dynamicCategorySubcategoryLayout.layoutParams = paramsDynamicCategorySubcategoryLayout

        //add to layout custom views
        dynamicCategorySubcategoryLayout.addView(categoryLabel)
        dynamicCategorySubcategoryLayout.addView(category)
        dynamicCategorySubcategoryLayout.addView(subcategoryLabel)
        dynamicCategorySubcategoryLayout.addView(subcategory)
        dynamicCategorySubcategoryLayout.addView(titleSubcategoryDescription)

        //add to group
        val linearGroup = findViewById<LinearLayout>(R.id.category_subcategory_group)
        // Inserting at childCount - 1 keeps the group's last child after every generated row; in
        // an empty group the index is -1, which ViewGroup.addView treats as append.
        linearGroup.addView(dynamicCategorySubcategoryLayout, linearGroup.childCount - 1)

        // Listeners are reattached to every spinner in the lists, so each index captured below
        // matches the spinner's current list position.
        categoryClickListeners()
        subcategoryClickListeners()
    }

    private fun categoryClickListeners() {
        arrCategories.forEachIndexed { index, spinner ->
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {

                    val selectedCategory = mCategorySpinnerAdapter?.getItem(position)
                    // The placeholder at position 0 has a null categoryId, so choosing it stores
                    // nothing and loads no subcategories.
                    if (selectedCategory?.categoryId != null) {
                        // Stores at the spinner's index (appending while the list is shorter), so
                        // picking again on the same spinner overwrites its entry.
                        if (index < categoriesValue.size) {
                            // For example, a first pick of id 7 on row 0 gives [7], and then
                            // picking id 9 on the same row gives [9].
                            categoriesValue.set(index, selectedCategory.categoryId!!)
                        } else {
                            categoriesValue.add(selectedCategory.categoryId!!)
                        }

                        val executorThread = Executors.newSingleThreadExecutor()
                        executorThread.execute {
                            // Runs off the main thread; the adapter is swapped in before the
                            // Handler is told which row's subcategory spinner should show it.
                            val subcategories = ArrayList(fetchSubcategories(selectedCategory.categoryId!!))
                            subcategories.add(0, Subcategory(null, getString(R.string.select_subcategory), null, null))
                            mSubcategorySpinnerAdapter = SubcategorySpinnerAdapter(application, subcategories)
                            mSubcategoryHandler?.sendEmptyMessage(index)
                        }
                        executorThread.shutdown()
                    }


                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }
        }
    }

    private fun subcategoryClickListeners() {
        arrSubcategories.forEachIndexed { index, spinner ->
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedSubcategory = mSubcategorySpinnerAdapter?.getItem(position)
                    // A null subcategoryId, as on the placeholder at position 0, leaves
                    // subcategoriesValue unchanged.
                    if (selectedSubcategory?.subcategoryId != null) {
                        // Stores at the spinner's index, as the category listener does.
                        if (index < subcategoriesValue.size) {
                            subcategoriesValue.set(index, selectedSubcategory.subcategoryId!!)
                        } else {
                            subcategoriesValue.add(selectedSubcategory.subcategoryId!!)
                        }
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }

            }
        }
    }


}
