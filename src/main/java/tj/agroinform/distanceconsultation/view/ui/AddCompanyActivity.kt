/*
 * Drives a form that creates a new company, or edits one passed in as the "selected_company"
 * extra, and sends it to the server through Retrofit. onCreate reads fee rates from string extras
 * and wires the views. It then starts a background task that loads countries, oblasts, sectors and
 * the user's token from repositories, handing adapters back to the main thread with runOnUiThread.
 * Choosing a country filters the oblasts. Choosing a sector loads its categories off the main
 * thread, and two Handlers then attach adapters to category/subcategory rows that are built at run
 * time and kept in parallel lists indexed by row; choosing a category in a row loads that row's
 * subcategories the same way. formSubmit collects the rows' selections, validates the form, and
 * calls update or store depending on edit mode, and onDestroy disposes the request.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanyResponse
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Oblast
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.CategoryRepository
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.OblastRepository
import tj.agroinform.distanceconsultation.repository.SectorRepository
import tj.agroinform.distanceconsultation.repository.SubcategoryRepository
import tj.agroinform.distanceconsultation.repository.UserRepository
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.adapter.CategorySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.CountrySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.OblastSpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.SectorSpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.SubcategorySpinnerAdapter

/**
 * mCompany is non-null in edit mode, and most branches below test it to preselect saved values,
 * keep saved rows and choose update over store.
 */
class AddCompanyActivity : AppCompatActivity() {
    /**
     * Request code for the image chooser; onActivityResult acts only on results that carry it.
     */
    private val PICK_IMAGE = 1

    private lateinit var mOblastSpinnerAdapter: OblastSpinnerAdapter
    private lateinit var mSectorSpinnerAdapter: SectorSpinnerAdapter
    private lateinit var mCountrySpinnerAdapter: CountrySpinnerAdapter
    /**
     * Every category row shares this adapter. It stays null until a sector with an id is chosen,
     * so rows built before then show an empty spinner until mCategoryHandler attaches it by row
     * index.
     */
    var mCategorySpinnerAdapter: CategorySpinnerAdapter? = null

    private var mName: EditText? = null
    private var dnevnayaStavka: EditText? = null
    private var minutnayaStavka: EditText? = null
    private var dcStavka: EditText? = null
    private lateinit var agreement: CheckBox
    /**
     * Fee rates read from intent extras in onCreate; an empty extra leaves a rate at 0.0. Only the
     * derived rate shown in dcStavka uses them.
     */
    private var cBankComission: Double = 0.0
    private var cTax: Double = 0.0
    private var cSendBirdCallCost: Double = 0.0
    private var cAgrospaceComission: Double = 0.0
    private var mListOfCountriesSpinner: Spinner? = null
    private var mListOfOblastsSpinner: Spinner? = null
    private var mCity: EditText? = null
    private var mPhone: EditText? = null
    private var mListOfSectorsSpinner: Spinner? = null
    private var mEmail: EditText? = null
    private var mWebSite: EditText? = null
    private var mDescription: EditText? = null
    private var mSelectedLogo: ImageView? = null
    private var mSelectLogoBtn: Button? = null
    private var mErrors: TextView? = null
    private var mProgressBar: ProgressBar? = null
    private var mSubmitForm: Button? = null

    private var mAddSectorCategory: Button? = null
    /**
     * Non-null only in edit mode; it is null when the "selected_company" extra is missing or is
     * not a Company.
     */
    var mCompany : Company? = null
    private var mSectors: MutableList<Sector> = arrayListOf()
    /**
     * Every oblast in the current language. The country listener filters this list by countryId
     * each time a country is picked.
     */
    private var mAllOblasts: List<Oblast>? = null
    private lateinit var mSelectedCountry: Country
    private var mSelectedOblast: Oblast? = null
    private lateinit var mSelectedSector: Sector
    private var mSelectedCategory: Category? = null
    /**
     * Categories of the selected sector, with a placeholder at index 0. A worker thread writes it
     * and mCategoryHandler reads it to find a saved category's position.
     */
    var categoriesList  : MutableList<Category>? = null

    /**
     * Both handlers are created on the main thread in onCreate and carry a row index in msg.what;
     * -1 means no row.
     */
    lateinit var mCategoryHandler: Handler
    lateinit var mSubcategoryHandler: Handler

    /**
     * Base64 text of the chosen logo file, sent as it is in the Company; it stays null when no
     * logo was picked or reading the file failed.
     */
    private var mSelectedLogoBase64: String? = null

    private val disposables = CompositeDisposable()
    /**
     * fetchUser sets this on the worker thread as "Bearer <token>", and both API calls use it as
     * their token argument.
     */
    private var userToken: String? = null

    /**
     * Parallel lists with one entry per generated row in creation order; a row's position here is
     * the index that the handlers and listeners use.
     */
    private var arrCategories  = ArrayList<Spinner>()
    private var arrSubcategories  = ArrayList<Spinner>()
    private var arrSubcategoriesDescription  = ArrayList<EditText>()

    /**
     * Ids and texts collected from the rows. formSubmit rebuilds them from the spinners, and the
     * add-row button compares the sizes of the first two.
     */
    var categoriesValue = ArrayList<Int>()
    var subcategoriesValue = ArrayList<Int>()
    var subcategoriesDescriptionValue = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_company)

        mCompany = intent.getSerializableExtra("selected_company") as? Company

        // Each rate extra is parsed only when it is non-empty, so "" keeps 0.0.
        var bankComission = intent.getStringExtra("bank_comission")
        if(bankComission.length > 0){
            cBankComission = bankComission.toDouble()
        }
        var tax = intent.getStringExtra("tax")
        if(tax.length > 0){
            cTax = tax.toDouble()
        }
        var sendbirdCallCost = intent.getStringExtra("sendbird_call_cost")
        if(sendbirdCallCost.length > 0){
            cSendBirdCallCost = sendbirdCallCost.toDouble()
        }
        var agrospaceComission = intent.getStringExtra("agrospace_comission")
        if(agrospaceComission.length > 0){
            cAgrospaceComission = agrospaceComission.toDouble()
        }

        mName = findViewById(R.id.add_company_name)
        mListOfCountriesSpinner = findViewById(R.id.list_of_countries)
        mListOfOblastsSpinner = findViewById(R.id.list_of_oblasts)
        mCity = findViewById(R.id.add_company_city)
        mPhone = findViewById(R.id.add_company_phone)
        mListOfSectorsSpinner = findViewById(R.id.sector_list)
        mEmail = findViewById(R.id.add_company_email)
        mWebSite = findViewById(R.id.add_company_website)
        mDescription = findViewById(R.id.add_company_description)
        mSelectedLogo = findViewById(R.id.add_company_selected_company_logo)
        mSelectLogoBtn = findViewById(R.id.add_company_select_logo_btn)
        mErrors = findViewById(R.id.add_company_errors)
        mProgressBar = findViewById(R.id.add_company_progress_bar)
        mSubmitForm = findViewById(R.id.add_company_submit_btn)
        mAddSectorCategory = findViewById(R.id.add_sector_category)
        dnevnayaStavka = findViewById(R.id.dnevnaya_stavka)
        minutnayaStavka = findViewById(R.id.minute_stavka)
        dcStavka = findViewById(R.id.dc_stavka)
        agreement = findViewById(R.id.agreement)

        // Recomputes both derived rates on every change to the daily rate, and blanks both when
        // the daily rate is emptied.
        dnevnayaStavka!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            fun afterTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Example: a daily rate of 960 gives 960 / 480 = 2.0000 in minutnayaStavka,
                // formatted to four decimals.
                if(dnevnayaStavka!!.text.length > 0){
                    // daily rate spread over 480 working minutes
                    minutnayaStavka!!.setText(String.format("%.4f", dnevnayaStavka!!.text.toString().toDouble() / 480.0))

                    // The call cost plus its share at each of the three rates, i.e. cost × (1 +
                    // bank + tax + agrospace); the typed daily rate does not enter it. Example:
                    // cost 1.0 with rates 0.02, 0.18 and 0.1 gives 1.3000.
                    var kStavka = (cSendBirdCallCost
                                   + cSendBirdCallCost * cBankComission
                                   + cSendBirdCallCost * cTax
                                   + cSendBirdCallCost * cAgrospaceComission
                                   )

                    dcStavka!!.setText(String.format("%.4f", kStavka))
                }
                else{
                    minutnayaStavka!!.setText("")
                    dcStavka!!.setText("")
                }
            }
        })


        // Builds a mask from Helper.phoneMask in which each underscore is a slot for one digit.
        // The terminated mask accepts no input once its slots are filled, and the watcher formats
        // the phone field as it is typed.
        val listUnderscoreSlots = UnderscoreDigitSlotsParser().parseSlots(Helper.phoneMask)
        val affineFormatWatcherUnderscoreSlots = MaskFormatWatcher(MaskImpl.createTerminated(listUnderscoreSlots))
        affineFormatWatcherUnderscoreSlots.installOn(mPhone!!)

        // Rebuilds the oblast spinner for the chosen country. If mAllOblasts is still null,
        // ?.forEach adds nothing and the spinner gets an empty adapter. In edit mode the saved
        // oblast is then selected, which fires the oblast listener.
        mListOfCountriesSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                mSelectedCountry = mCountrySpinnerAdapter.getItem(position)!!
                val oblasts: MutableList<Oblast> = arrayListOf()
                mAllOblasts?.forEach { oblast ->
                    if (oblast.countryId == mSelectedCountry.countryId)
                        oblasts.add(oblast)
                }
                mOblastSpinnerAdapter = OblastSpinnerAdapter(application, ArrayList(oblasts))
                mListOfOblastsSpinner?.adapter = mOblastSpinnerAdapter
                oblasts.forEachIndexed { i, oblast ->
                    if (mCompany != null) {
                        if (oblast.oblastId == mCompany!!.oblastId)
                            mListOfOblastsSpinner?.setSelection(i)
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        // Keeps mSelectedOblast in step with the spinner. Until an oblast is reported it stays
        // null, and formSubmit then sends a null oblastId.
        mListOfOblastsSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                mSelectedOblast = mOblastSpinnerAdapter.getItem(position)!!
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        mListOfSectorsSpinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // clean up the mess
                if (mCompany == null) {
                    val categorySubcategoryGroup: LinearLayout = findViewById(R.id.category_subcategory_group)
                    // This applies only to a new company: rows from an earlier sector are dropped
                    // so the form starts over with one empty row. Rows sit between the group's
                    // first and last children, so removing index 1 until two children remain keeps
                    // those two.
                    if(categorySubcategoryGroup.childCount > 2) {
                        while (categorySubcategoryGroup.childCount > 2) {
                            if(categorySubcategoryGroup.getChildAt(1) is LinearLayout)
                                categorySubcategoryGroup.removeViewAt(1)
                        }
                        categoriesValue.clear()
                        subcategoriesValue.clear()
                        subcategoriesDescriptionValue.clear()

                        // The removed rows leave the row lists too, and one empty row takes their place.
                        arrCategories.clear()
                        arrSubcategories.clear()
                        arrSubcategoriesDescription.clear()
                        generateCategoryAndSubcategory()
                    }
                }

                // The placeholder at index 0 has a null sectorId, so picking it loads nothing and
                // leaves the current category adapter in place.
                mSelectedSector = mSectorSpinnerAdapter.getItem(position)!!

                if (mSelectedSector.sectorId != null) {
                    // Categories are read from the repository on a new single-thread executor.
                    // shutdown lets the queued task finish and then ends the thread.
                    val executorThread = Executors.newSingleThreadExecutor()
                    executorThread.execute {
                        // get categories by sector selected id
                        categoriesList = fetchCategories(mSelectedSector.sectorId!!).toMutableList()
                        // A placeholder with null ids at position 0 is each row's default
                        // selection. The row listeners ignore it because its categoryId is null.
                        categoriesList!!.add(0, Category(
                            category_id  = null,
                            name         = getString(R.string.select_category),
                            language_id  = null,
                            sector_id    = null
                        ))

                        mCategorySpinnerAdapter = CategorySpinnerAdapter(application, categoriesList!!)
                        // In edit mode one message is sent per saved sector_category entry, so
                        // each saved row gets the adapter and its saved category. Otherwise row 0
                        // gets the adapter, and -1 clears row 0's subcategory adapter.
                        if (mCompany != null) {
                            if(mCompany!!.sector_category != null) {
                                mCompany!!.sector_category!!.forEachIndexed { i, sector_category ->
                                    mCategoryHandler.sendEmptyMessage(i)
                                }
                            } else {
                                mCategoryHandler.sendEmptyMessage(0)
                                mSubcategoryHandler.sendEmptyMessage(-1)
                            }
                        } else {
                            mCategoryHandler.sendEmptyMessage(0)
                            mSubcategoryHandler.sendEmptyMessage(-1)
                        }

                    }
                    executorThread.shutdown()
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        // fetching required data
        val executorThread = Executors.newSingleThreadExecutor()
        // Repositories are read off the main thread in this order. fetchCountries and fetchSectors
        // post their adapters back with runOnUiThread, while fetchOblasts and fetchUser only set
        // fields.
        executorThread.execute {
            fetchCountries()
            fetchOblasts()
            fetchSectors()
            fetchUser()
        }
        executorThread.shutdown()

        // In edit mode the fields are filled from the company, and one row is built per saved
        // sector_category entry; catIndex prefills that row's description. A company without
        // entries gets no rows. A new company starts with one empty row.
        if (mCompany != null) {
            findViewById<TextView>(R.id.add_company_title).text = getString(R.string.company_profile)

            mName?.setText(mCompany!!.name)
            mCity?.setText(mCompany!!.city)
            mPhone?.setText(mCompany!!.phoneNumber)
            mEmail?.setText(mCompany!!.email)
            mWebSite?.setText(mCompany!!.website)
            mDescription?.setText(mCompany!!.description)
            mSubmitForm?.setText(getString(R.string.save))
            dnevnayaStavka?.setText(mCompany!!.dnevnayaStavka)

            if(mCompany!!.sector_category != null) {
                mCompany!!.sector_category!!.forEachIndexed { i, sector_category ->
                    generateCategoryAndSubcategory(i)
                }
            }
        } else {
            findViewById<TextView>(R.id.add_company_title).text = getString(R.string.add_new_company)

            generateCategoryAndSubcategory()
        }

        // Handles the sector listener's messages on the main thread. For row msg.what it attaches
        // the shared category adapter and, when editing, selects the category whose id equals the
        // saved entry at the same index. That selection fires the row's category listener, which
        // then loads the row's subcategories.
        mCategoryHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what > -1) {
                    arrCategories[msg.what].adapter = mCategorySpinnerAdapter
                    // select if company exist
                    categoriesList?.forEachIndexed { j, category ->
                        if (mCompany != null) {
                            if (mCompany!!.sector_category != null && categoriesList?.get(j)?.categoryId == mCompany!!.sector_category?.get(msg.what)?.category_id) {
                                arrCategories[msg.what].setSelection(j)
                            }
                        }
                    }
                }
            }
        }

        // Attaches a row's own subcategory adapter and, when editing, selects the saved
        // subcategory for that row; getOrNull leaves rows beyond the saved entries unselected. For
        // -1 it detaches row 0's adapter, so an earlier sector's subcategories stop showing.
        mSubcategoryHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what > -1) {
                    // msg.obj is the list built for this row's category.
                    val subcategories = msg.obj as List<Subcategory>
                    arrSubcategories[msg.what].adapter = SubcategorySpinnerAdapter(application, subcategories)
                    // select if company exist
                    subcategories.forEachIndexed { j, subcategory ->
                        if (mCompany != null) {
                            if (mCompany!!.sector_category != null && subcategory.subcategoryId == mCompany!!.sector_category?.getOrNull(msg.what)?.subcategory_id) {
                                arrSubcategories[msg.what].setSelection(j)
                            }
                        }
                    }
                } else {
                    arrSubcategories[0].adapter = null // clean up
                }
            }
        }

        // A row is added only while the group has fewer than six children in all and every
        // collected category id has a collected subcategory id. For example, two categories with
        // only one subcategory block a new row.
        mAddSectorCategory?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                var categorySubcategoryGroup: LinearLayout = findViewById(R.id.category_subcategory_group)
                if(categorySubcategoryGroup.childCount < 6 && categoriesValue.size == subcategoriesValue.size) {
                    generateCategoryAndSubcategory()
                }
            }
        })

        // Offers a chooser that joins content pickers and gallery pickers, both limited to images;
        // the result comes back to onActivityResult under PICK_IMAGE.
        mSelectLogoBtn?.setOnClickListener {
            val getIntent = Intent(Intent.ACTION_GET_CONTENT)
            getIntent.type = "image/*"
            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickIntent.type = "image/*"
            val chooserIntent = Intent.createChooser(getIntent, "Select Image")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
            startActivityForResult(chooserIntent, PICK_IMAGE)
        }

        mSubmitForm?.setOnClickListener { formSubmit() }
    }

    /**
     * Builds one category/subcategory row and appends its spinners and description field to the
     * three parallel lists, so the row's index equals the lists' size before the call. When
     * catIndex is given in edit mode, the saved entry at that index prefills the description. The
     * row is inserted before the group's last child, and listeners are then set again on every
     * row.
     */
    private fun generateCategoryAndSubcategory(catIndex : Int? = null) {
        var layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        var categoryTitle = TextView(this)
        categoryTitle.text = getString(R.string.select_category)
        categoryTitle.layoutParams = layoutParams

        var categorySpinner = Spinner(this)
        categorySpinner.layoutParams = layoutParams
        // This may be null before a sector is chosen; the category handler attaches the adapter
        // later by row index.
        categorySpinner.adapter = mCategorySpinnerAdapter
        arrCategories.add(categorySpinner)



        var subcategoryTitle = TextView(this)
        subcategoryTitle.text = getString(R.string.select_subcategory)
        subcategoryTitle.layoutParams = layoutParams


        var subcategorySpinner = Spinner(this)
        subcategorySpinner.layoutParams = layoutParams
        arrSubcategories.add(subcategorySpinner)

        var subcategoryDescriptionTitle = TextInputLayout(this)
        subcategoryDescriptionTitle.layoutParams = layoutParams
        var editText = EditText(this)
        editText.layoutParams = layoutParams
        editText.maxLines = 1
        // The description takes one line of at most 50 characters, which matches the hint built
        // below.
        editText.filters = arrayOf(InputFilter.LengthFilter(50))
        arrSubcategoriesDescription.add(editText)

        if(catIndex != null){
            if(mCompany != null) {
                if(mCompany!!.sector_category != null) {
                    if(mCompany!!.sector_category!![catIndex].subcategory_desc != null)
                        editText.setText(mCompany!!.sector_category!![catIndex].subcategory_desc)
                }
            }
        }

        subcategoryDescriptionTitle.addView(editText)
        subcategoryDescriptionTitle.hint = getString(R.string.subcategory_description) + " " + getString(R.string.max_50_symbols)

        var linearLayout = LinearLayout(this)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(0, 10, 0, 10)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = layoutParams
        linearLayout.addView(categoryTitle)
        linearLayout.addView(categorySpinner)
        linearLayout.addView(subcategoryTitle)
        linearLayout.addView(subcategorySpinner)
        linearLayout.addView(subcategoryDescriptionTitle)

        var categorySubcategoryGroup: LinearLayout = findViewById(R.id.category_subcategory_group)
        // childCount-1 places the row just before the group's last child, so that child stays at
        // the end.
        categorySubcategoryGroup.addView(linearLayout,categorySubcategoryGroup.childCount-1)

        // Listeners are replaced on all rows, not only the new one, and each listener keeps its
        // own row index.
        categorySelectListeners()
        subcategorySelectListeners()
    }

    private fun categorySelectListeners(){
        // The chosen position is looked up in the shared category adapter that every row displays.
        // A null item or the placeholder leaves the collected values unchanged.
        arrCategories.forEachIndexed { i, spinner ->
            spinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    val categorySelected = mCategorySpinnerAdapter?.getItem(position)
                    if (categorySelected != null && categorySelected.categoryId != null) {

                        // Rows can report out of order (an edited company's rows are preselected
                        // as their lookups return), so a row past the list's end appends. A later
                        // selection on the same row overwrites its value.
                        if(i >= categoriesValue.size) {
                            categoriesValue.add(categorySelected.categoryId!!)
                        }
                        else{
                            categoriesValue.set(i, categorySelected.categoryId!!)
                        }

                        // Each selection starts its own executor, so rows load subcategories
                        // independently and their results may reach the handler in any order.
                        val executorThread = Executors.newSingleThreadExecutor()
                        executorThread.execute {

                            // Each row gets its own list, which travels to the handler with the
                            // row index.
                            // get subcategories by selected category id
                            val subcategories = fetchSubcategories(categorySelected.categoryId!!).toMutableList()
                            subcategories.add(0, Subcategory(
                                subcategoryId = null,
                                name          = getString(R.string.select_subcategory),
                                languageId    = null,
                                categoryId    = null
                            ))

                            // Adapters must be attached on the main thread, so the row index
                            // travels as msg.what and the handler attaches an adapter over this list.
                            mSubcategoryHandler.sendMessage(mSubcategoryHandler.obtainMessage(i, subcategories))

                        }
                        executorThread.shutdown()
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }
        }
    }

    /**
     * Unlike the category listener, this one reads the item from the spinner's own adapter,
     * because each row has its own subcategory list. The placeholder, with its null id, is
     * ignored.
     */
    private fun subcategorySelectListeners(){
        arrSubcategories.forEachIndexed { i, spinner ->
            spinner?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    var subcategorySelected = (spinner.adapter as SubcategorySpinnerAdapter?)?.getItem(position)
                    if (subcategorySelected != null && subcategorySelected.subcategoryId != null) {

                        // A row past the list's end appends, as in the category listener, since
                        // add(i, …) past the end would throw.
                        if(i >= subcategoriesValue.size){
                            subcategoriesValue.add(subcategorySelected.subcategoryId!!)
                        }
                        else{
                            subcategoriesValue.set(i, subcategorySelected.subcategoryId!!)
                        }

                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }
        }
    }

    /**
     * With true, this blanks every description field. With false, it puts the current texts in
     * subcategoriesDescriptionValue in place of earlier ones, one per row in row order.
     */
    fun subcategoryDescriptions(isClearText: Boolean = false){
        if(!isClearText) subcategoriesDescriptionValue.clear()
        arrSubcategoriesDescription.forEachIndexed { i, descriptionField ->
            if(isClearText)
                descriptionField.setText(null)
            else
                subcategoriesDescriptionValue.add(descriptionField.text.toString())
        }
    }

    /**
     * Acts only on a successful PICK_IMAGE result that carries data. The picked image is decoded
     * and written as PNG bytes to imageName.jpg in external storage, replacing any earlier
     * content. The file is then decoded again for the preview, and its bytes become
     * mSelectedLogoBase64.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null) return
            val imageUri = data.data
            val pickedBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
            val destination = File(Environment.getExternalStorageDirectory(), "imageName.jpg")
            val fileOutputStream = FileOutputStream(destination)
            pickedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            val bitmap = BitmapFactory.decodeFile(destination.toString())
            mSelectedLogo?.visibility = ImageView.VISIBLE
            mSelectedLogo?.setImageBitmap(bitmap)
            mSelectedLogoBase64 = getStringImage(destination)
        }
    }

    /**
     * Runs from the submit button. The submit button stays disabled from the request's start until
     * success or failure turns it back on.
     */
    private fun formSubmit() {
        // Descriptions and ids are collected from the rows before validation so they are part of
        // the Company built below, as the rows show them.
        subcategoryDescriptions()
        // mapNotNull drops rows still on the placeholder, and rows whose spinner has no adapter.
        // Example: of three rows, if the second is left on "select category", two ids are kept,
        // while the description list still holds three texts.
        categoriesValue = ArrayList(arrCategories.mapNotNull { (it.selectedItem as Category?)?.categoryId })
        subcategoriesValue = ArrayList(arrSubcategories.mapNotNull { (it.selectedItem as Subcategory?)?.subcategoryId })

        if (!validateForm()) {
            onFormSubmitFailed()
            return
        }

        mSubmitForm?.isEnabled = false
        // The error text from validation is hidden while the request runs.
        mErrors?.visibility = ProgressBar.GONE
        mProgressBar?.visibility = ProgressBar.VISIBLE
        // Arguments are positional: the existing companyId (null for a new company), the form's
        // values and lists, the logo, the current language and the logged-in user's id. The last
        // three arguments are fixed.
        val company = Company(
            mCompany?.companyId,
            mName?.text.toString(),
            mSelectedCountry.countryId,
            mSelectedOblast?.oblastId,
            mCity?.text.toString(),
            mPhone?.text.toString(),
            mSelectedSector.sectorId,
            categoriesValue,
            subcategoriesValue,
            subcategoriesDescriptionValue,
            mEmail?.text.toString(),
            mWebSite?.text.toString(),
            mDescription?.text.toString(),
            mSelectedLogoBase64,
            Helper.getCurrentLanguageId(this),
            Helper.mUserData!!.user_id,
            null,
            0,
            null
        )

        // The rates are sent as the texts shown, including the four-decimal derived values, or as
        // empty strings when no daily rate was entered.
        company.dnevnayaStavka = dnevnayaStavka!!.text.toString()

        company.minutnayaStavka = minutnayaStavka!!.text.toString()
        company.dcStavka = dcStavka!!.text.toString()

        // The call runs on the io scheduler and its result is observed on the main thread. The
        // subscription goes into disposables, so onDestroy can cancel it.
        val api = App.retrofit.create(Api::class.java)
        val response: Single<CompanyResponse> =
                if (mCompany != null) api.updateCompany(company, userToken!!) else api.storeCompany(company, userToken!!)
        response.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<CompanyResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // finish closes the form after the toast and the preference flags are set.
                override fun onSuccess(company: CompanyResponse) {
                    onFormSubmittedSuccess()
                    finish()
                }

                // Only an HttpException has a body to log; other failures go straight to the
                // shared failure path. The errors view is shown with whatever text validation last
                // put there.
                override fun onError(e: Throwable) {
                    if (e is HttpException) {
                        val error = e.response().errorBody()?.string()
                        Log.d("AddCompanyActivity", "onError: $error")
                        // An empty or non-JSON body, or one without a message, is not logged again
                        try {
                            Log.d("AddCompanyActivity", "onError: ${JSONObject(error ?: "").getString("message")}")
                        } catch (ex: JSONException) {}
                    }
                    mErrors?.visibility = TextView.VISIBLE
                    onFormSubmitFailed()
                }
            })
    }

    /**
     * Checks every rule instead of stopping at the first, so all failures are marked at once:
     * field errors go on the EditTexts and the rest are joined into mErrors. It reads the row
     * values that formSubmit collected just before.
     */
    private fun validateForm(): Boolean {
        val errorMsgData = mutableMapOf<String, String>()
        var valid = true
        var name = mName?.text.toString()
        val mySelectedCountryId = mSelectedCountry.countryId
        var phone = mPhone?.text.toString()
        val mySelectedSectorId = mSelectedSector.sectorId
        var email = mEmail?.text.toString()

        // Names shorter than three characters fail; for example "AB" fails and "ABC" passes.
        if (name.isEmpty() || name.length < 3) {
            mName?.error = getString(R.string.minimum_three_characters)
            valid = false
        } else {
            mName?.error = null
        }

        // Any non-empty text passes, since the length is not checked against the mask.
        if (phone.isEmpty()) {
            mPhone?.error = getString(R.string.enter_valid_phone)
            valid = false
        } else {
            mPhone?.error = null
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail?.error = getString(R.string.enter_valid_email)
            valid = false
        } else {
            mEmail?.error = null
        }

        // Placeholder entries have a null id, so a spinner left on its first item fails here; 0 is
        // rejected as well.
        if (mySelectedCountryId == null || mySelectedCountryId == 0) {
            valid = false
            errorMsgData["countryId"] = getString(R.string.select_country)+"\n"
        } else {
            errorMsgData.remove("countryId")
        }

        if (mySelectedSectorId == null || mySelectedSectorId == 0) {
            valid = false
            errorMsgData["sectorId"] = getString(R.string.select_sector)+"\n"
        } else {
            errorMsgData.remove("sectorId")
        }

        // The sizes come from formSubmit's mapNotNull, so at least one row needs a real category
        // and at least one a real subcategory.
        if (categoriesValue.size == 0) {
            valid = false
            errorMsgData["categoriesValue"] = getString(R.string.select_category)+"\n"
        } else {
            errorMsgData.remove("categoriesValue")
        }

        if (subcategoriesValue.size == 0) {
            valid = false
            errorMsgData["subcategoriesValue"] = getString(R.string.select_subcategory)+"\n"
        } else {
            errorMsgData.remove("subcategoriesValue")
        }

        if(!agreement.isChecked) {
            valid = false
            errorMsgData["agreementValue"] = getString(R.string.pls_select_terms)+"\n"
        } else {
            errorMsgData.remove("agreementValue")
        }


        // mutableMapOf keeps insertion order, so the messages appear in the order of the checks,
        // one per line.
        var errorMsg = ""
        errorMsgData.forEach {
            errorMsg += it.value
        }

        // The view is shown even when every check passes, in which case its text is empty.
        mErrors?.text = errorMsg
        mErrors?.visibility = ProgressBar.VISIBLE

        return valid
    }

    /**
     * Resets the progress UI and stores two values in default shared preferences: that a company
     * was saved, and the id of its sector.
     */
    private fun onFormSubmittedSuccess() {
        if (mCompany != null) {
            Toast.makeText(this, getString(R.string.company_updated), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.company_added), Toast.LENGTH_LONG).show()
        }

        mProgressBar?.visibility = ProgressBar.GONE
        mSubmitForm?.isEnabled = true

        val prefs = PreferenceManager.getDefaultSharedPreferences(this).edit()
        prefs.putBoolean("companyAdded", true)
        prefs.putInt("addedCompanySector", mSelectedSector.sectorId!!)
        prefs.apply()
    }

    /**
     * Both failed validation and request errors end here: it shows a fixed message, hides the
     * progress bar and re-enables the submit button.
     */
    private fun onFormSubmitFailed() {
        Toast.makeText(this, "Невозможно добавить пользователя. Попробуйте еще раз.", Toast.LENGTH_LONG)
            .show()
        mProgressBar?.visibility = ProgressBar.GONE
        mSubmitForm?.isEnabled = true
    }

    /**
     * Reads the whole file into one array sized by file.length and encodes it with Base64.DEFAULT,
     * which puts line breaks into long output. Any exception is logged and reported with a toast,
     * and the result is then null.
     */
    private fun getStringImage(file: File): String? {
        return try {
            val fileInputStreamReader = FileInputStream(file)
            val bytes = ByteArray(file.length().toInt())
            fileInputStreamReader.read(bytes, 0, bytes.size)
            fileInputStreamReader.close()
            Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.d("AddCompanyActivity", "getStringImage: " + Log.getStackTraceString(e))
            Toast.makeText(this, getString(R.string.image_size_is_too_high), Toast.LENGTH_LONG).show()
            null
        }
    }

    /**
     * Runs on the worker thread from onCreate, so the repository read happens there and only the
     * adapter setup goes to the main thread. A placeholder with null ids leads the list, so a new
     * company starts unselected. In edit mode the saved country is selected, which fires the
     * country listener.
     */
    private fun fetchCountries() {
        val cRepo = CountryRepository(this)
        var countries: MutableList<Country> = arrayListOf()

        countries = cRepo.getAllCountries(Helper.getCurrentLanguageId(this)).toMutableList()
        countries.add(0, Country(
            null,
            null,
            getString(R.string.select_country),
            null
        ))

        runOnUiThread {
            mCountrySpinnerAdapter = CountrySpinnerAdapter(this, countries)
            mListOfCountriesSpinner?.adapter = mCountrySpinnerAdapter
            if (this.mCompany != null) {
                countries.forEachIndexed { i, country ->
                    if (country.countryId == mCompany?.countryId)
                        mListOfCountriesSpinner?.setSelection(i)
                }
            }
        }
    }

    /**
     * Stores all oblasts without touching the UI; the country listener filters them later.
     */
    private fun fetchOblasts() {
        val oRepo = OblastRepository(this)
        mAllOblasts = oRepo.getOblastsInLanguage(Helper.getCurrentLanguageId(this))
    }

    /**
     * Works like fetchCountries: the placeholder goes first and the adapter is set on the main
     * thread. In edit mode the sector of the first saved entry is selected, which fires the sector
     * listener and its category loading.
     */
    private fun fetchSectors() {
        val sRepo = SectorRepository(this)
        mSectors = sRepo.getAllSectors(Helper.getCurrentLanguageId(this)).toMutableList()
        mSectors.add(0, Sector(
            null,
            getString(R.string.select_sector),
            null
        ))
        runOnUiThread {
            mSectorSpinnerAdapter = SectorSpinnerAdapter(this, mSectors)
            mListOfSectorsSpinner?.adapter = mSectorSpinnerAdapter

            mSectors.forEachIndexed { i, sector ->
                if (mCompany?.sector_category != null && mCompany?.sector_category!![0].sector_id == sector.sectorId)
                    mListOfSectorsSpinner?.setSelection(i)
            }
        }
    }

    /**
     * Called on worker threads by the sector listener; it returns the sector's categories in the
     * current language.
     */
    fun fetchCategories(sectorId: Int): List<Category> {
        val cRepo = CategoryRepository(this)
        return cRepo.getCategoriesBySectorId(sectorId, Helper.getCurrentLanguageId(this))
    }

    /**
     * Called on worker threads by the row category listeners; it returns the category's
     * subcategories in the current language.
     */
    fun fetchSubcategories(categoryId: Int): List<Subcategory> {
        val scRepo = SubcategoryRepository(this)
        return scRepo.getSubcategoriesByCategoryId(categoryId, Helper.getCurrentLanguageId(this))
    }

    /**
     * Reads the stored user on the worker thread and keeps its token with the "Bearer " prefix for
     * the API calls.
     */
    private fun fetchUser() {
        val uRepo = UserRepository(this)
        val user = uRepo.user
        userToken = user.token.toString()
        userToken = "Bearer $userToken"
    }

    /**
     * Cancels a submit request that is still running, so its callbacks are not delivered after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) disposables.dispose()
    }

    /**
     * Opens TermsActivity; the View parameter is not used.
     */
    fun viewTerms(view: View) {
        startActivity(Intent(this@AddCompanyActivity, TermsActivity::class.java))
    }
}
