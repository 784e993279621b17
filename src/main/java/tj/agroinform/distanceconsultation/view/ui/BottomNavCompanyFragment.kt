/*
 * Lists companies from CompanyViewModel in a RecyclerView and lets the user narrow them by name,
 * category and subcategory, and reorder them through a sort spinner. Category and subcategory
 * lists come from repositories on single-thread executors and reach their spinners through
 * runOnUiThread, with a Handler for the subcategory spinner. Every filter or sort change calls
 * filter, which rebuilds the shown list from the adapter's mOriginalCompanies using the search
 * fields the listeners keep. Company taps open a detail screen, the call buttons go through
 * Helper.canCall, and a floating button appears depending on sign-in and stored preferences.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.Collections
import java.util.concurrent.Executors

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.CategoryRepository
import tj.agroinform.distanceconsultation.repository.SubcategoryRepository
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.adapter.CategorySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.CompanyListAdapter
import tj.agroinform.distanceconsultation.view.adapter.SubcategorySpinnerAdapter
import tj.agroinform.distanceconsultation.viewmodel.CompanyViewModel

/**
 * Log tag for every Log.d call here except the one in onCompanyClick, which passes the literal
 * "TAG".
 */
private const val TAG = "BottomNavCompanyFragmen"

/**
 * The fragment hands itself to CompanyListAdapter as all three listeners, so row taps and both
 * call buttons land in the overrides below.
 */
class BottomNavCompanyFragment: Fragment(),
    CompanyListAdapter.OnCompanyListener,
    CompanyListAdapter.OnAudioCallListener,
    CompanyListAdapter.OnVideoCallListener
{

    private lateinit var mCompanyViewModel: CompanyViewModel
    // Created in onActivityCreated; filter and the click handlers dereference it with !!, so they
    // must not run before that.
    private var adapter: CompanyListAdapter? = null
    // Assigned only at the end of onActivityCreated, after the listeners that post to it are
    // registered.
    private lateinit var mSubcategoryHandler: Handler
    // Built on the main thread once the subcategories for the chosen category arrive, then
    // attached by mSubcategoryHandler.
    private var mSubcategorySpinnerAdapter: SubcategorySpinnerAdapter? = null
    private var searchByName = ""
    // Category and subcategory ids use 0 for "none chosen", matching the placeholder entries;
    // filter treats any value <= 0 as no filter.
    private var searchByCategory = 0
    private var searchBySubcategory = 0
    // Sort spinner position read by filter's comparators: 0 highest rating first, 1 name
    // ascending, 2 newest createdAt first, anything else falls back to rating.
    private var orderBy = 0
    private var mLifecycleOwner: LifecycleOwner? = null
    // Kept as a field because filter reads its selected position.
    private var sortCompany: Spinner? = null
    // Holds the Retrofit subscriptions from the add-company button and from Helper.canCall, and is
    // disposed in onDestroy.
    private val disposables = CompositeDisposable()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bottom_nav_first, container, false)
    }

    // Builds the list, loads the filter spinners, registers the filter listeners and sets up the
    // add-company button; the view already exists here because onCreateView has returned.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLifecycleOwner = viewLifecycleOwner

        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerview)
        adapter = CompanyListAdapter(context!!, this, this, this)
        val fabAddCompany= view?.findViewById<View>(R.id.add_company_fab)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(context)

        // The ViewModel is scoped to this fragment, so it is kept across configuration changes of
        // the fragment.
        mCompanyViewModel = ViewModelProviders.of(this).get(CompanyViewModel::class.java)

        // Observed with the view lifecycle so updates stop when the view is destroyed; each
        // non-null emission replaces the adapter's companies, null is ignored.
        mCompanyViewModel.mAllCompanies.observe(viewLifecycleOwner,  Observer<List<Company>> {
            if (it != null) {
                adapter?.setCompanies(it)
            }
        })

        val filterContainer = view?.findViewById<LinearLayout>(R.id.filter_container)
        val btnSearch = view?.findViewById<ImageButton>(R.id.btn_search)
        val filterName = view?.findViewById<EditText>(R.id.filter_name)
        val filterCategory = view?.findViewById<Spinner>(R.id.filter_category)
        val filterSubcategory = view?.findViewById<Spinner>(R.id.filter_subcategory)
        sortCompany = view?.findViewById<Spinner>(R.id.sort_company)

        val repositoryCategory = CategoryRepository(activity!!)
        val categories = ArrayList<Category>()

        val repositorySubcategory = SubcategoryRepository(activity!!)
        val subcategories = ArrayList<Subcategory>()

        // shutdown right after execute lets the queued task run to completion and then ends the
        // thread, so no executor outlives the load.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val categoriesTmp = repositoryCategory.getCategoriesBySectorId(
                    Helper.mCurrentCompanySectorId!!,
                    Helper.mCurrentLanguageId!!, true)

            if (categories.size > 0) {
                categories.clear()
            }

            // Placeholder with id 0 sits at position 0, so spinner positions map directly onto
            // list indexes and choosing it means "no category".
            categories.add(Category(0, getString(R.string.select_category), Helper.mCurrentLanguageId, Helper.mCurrentCompanySectorId))
            categories.addAll(categoriesTmp)

            // The adapter is built on the worker but attached on the UI thread, as views may only
            // be touched there.
            val categoriesSpinnerAdapter = CategorySpinnerAdapter(context!!, categories)

            activity?.runOnUiThread { filterCategory?.setAdapter(categoriesSpinnerAdapter) }
        }
        executor.shutdown()

        filterCategory?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position indexes the list the spinner shows; for example position 0 gives the
                // placeholder's id 0, and filter then ignores the category.
                searchByCategory = categories[position].categoryId!!

                // A new executor per selection; each one loads the subcategories for the id chosen
                // at that moment and shuts down after its task.
                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    val subcategoriesTmp = repositorySubcategory.getSubcategoriesByCategoryId(
                        searchByCategory,
                        Helper.mCurrentLanguageId!!, true)

                    // The list backs the attached spinner, so it is refilled on the main thread.
                    activity?.runOnUiThread {
                        if (subcategories.size > 0) {
                            subcategories.clear()
                        }

                        // Same placeholder rule as for categories: id 0 at position 0 means no
                        // subcategory.
                        subcategories.add(
                            Subcategory(
                                0,
                                getString(R.string.select_subcategory),
                                Helper.mCurrentLanguageId,
                                searchByCategory
                            )
                        )
                        subcategories.addAll(subcategoriesTmp)

                        mSubcategorySpinnerAdapter = SubcategorySpinnerAdapter(context!!, subcategories)
                        // The Handler attaches the new adapter; the message carries no data.
                        mSubcategoryHandler.sendEmptyMessage(0)
                    }
                }
                executor.shutdown()

                // The subcategory argument is left at its default 0 here, so this pass filters by
                // name and category only; searchBySubcategory keeps its old value until the
                // subcategory spinner reports a selection.
                filter(searchByName, searchByCategory)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        filterSubcategory?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // Placeholder at position 0 yields id 0, which filter treats as no subcategory.
                searchBySubcategory = subcategories[position].subcategoryId!!

                filter(searchByName, searchByCategory, searchBySubcategory)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        sortCompany?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                Log.d(TAG, "onItemSelected: $position")
                // Spinner position is used directly as the sort key, so the order of the spinner
                // entries must match the when branches in filter.
                orderBy = position
                // The filters are reapplied here. The new order takes effect through orderBy in
                // filter.
                filter(searchByName, searchByCategory, searchBySubcategory)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Toggles the filter panel; when it is hidden the current filter values stay in effect.
        btnSearch?.setOnClickListener {
            if (filterContainer != null && filterContainer.visibility == View.VISIBLE) {
                filterContainer.visibility = View.GONE
            } else {
                filterContainer?.visibility = View.VISIBLE
            }
        }

        filterName?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Every keystroke refilters with the current category and subcategory.
            override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                searchByName = cs.toString()
                filter(searchByName, searchByCategory, searchBySubcategory)
            }
        })

        // Reads two stored values: companyAdded decides whether the add-company button appears,
        // addedCompanySector may repurpose it.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val addedCompany = sharedPref.getBoolean("companyAdded", false)
        // Both button setups need a signed-in user; without one the button keeps its layout
        // visibility.
        if (Helper.mUserData != null) {
            if (!addedCompany) {
                fabAddCompany?.visibility = View.VISIBLE
                fabAddCompany?.setOnClickListener {
                    // The form needs the server's config values as extras, as the profile screen
                    // hands them on, so they are fetched with the user's details first.
                    disposables.add(App.retrofit.create(Api::class.java).userDetails("Bearer ${Helper.mUserData!!.token}")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ user ->
                            val intent = Intent(activity, AddCompanyActivity::class.java)
                            // Each config entry becomes a string extra keyed by its param, so the
                            // form receives whatever keys the server returns.
                            user.config?.forEach { intent.putExtra(it.param, it.value) }
                            startActivity(intent)
                        }, { Log.d(TAG, "userDetails: $it") }))
                }
            }
            // For sector ids 2 and 3 the same button is shown, tinted and given a new click
            // listener, replacing the add-company one, so it opens a web page through ACTION_VIEW
            // instead.
            val adminSectorId = sharedPref.getInt("addedCompanySector", 0)
            if (adminSectorId == 2 || adminSectorId == 3) {
                fabAddCompany?.visibility = View.VISIBLE
                // backgroundTintList exists only from API 21, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fabAddCompany?.backgroundTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.colorPrimary)
                    )
                }
                fabAddCompany?.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://library.example/ru/add-material")
                    startActivity(intent)
                }
            }
        }

        // The handler is built on the main thread, so its messages run there. The worker in the
        // category listener hands the subcategories to the main thread, which builds the adapter
        // and signals here, and the adapter is attached. The message content is ignored.
        mSubcategoryHandler = object: Handler() {
            override fun handleMessage(msg: Message) {
                filterSubcategory?.setAdapter(mSubcategorySpinnerAdapter)
            }
        }
    }

    // Filter Company
    fun filter(text: String, categoryId: Int, subcategoryId: Int = 0) {
        // Builds the visible list from mOriginalCompanies. Name matching is a case-insensitive
        // substring test; category and subcategory matching parse the company's comma-separated id
        // string, for example "3,7,12" becomes [3, 7, 12], and categoryId 7 matches because
        // indexOf returns 1.
        val filteredList: ArrayList<Company> = ArrayList()
        val isEmptyText = text.isEmpty()
        val isEmptyCategory = categoryId <= 0
        val isEmptySubcategory = subcategoryId <= 0
        // Set when a filter was applied; otherwise the full list is shown
        var isFiltered = false

        // With no active criterion the loop is skipped, isFiltered stays false, and the full list
        // is sorted and shown.
        if (!isEmptyText || !isEmptyCategory || !isEmptySubcategory) {
            for (item in adapter!!.mOriginalCompanies) {
                var accept = false

                // All three criteria active: a company is kept only if its name and both id lists
                // match.
                if (!text.isEmpty() && !isEmptyCategory && !isEmptySubcategory) {
                    val categoriesTmpInt = arrayListOf<Int>()
                    val subcategoriesTmpInt = arrayListOf<Int>()

                    // Each comma-separated piece is converted with toInt, so the string must
                    // contain only integers.
                    item.categoryList!!.split(",").forEach { categoryIdTmp ->
                        categoriesTmpInt.add(categoryIdTmp.toInt())
                    }
                    item.subcategoryList!!.split(",").forEach { subcategoryIdTmp ->
                        subcategoriesTmpInt.add(subcategoryIdTmp.toInt())
                    }

                    if (item.name!!.toLowerCase().contains(text.toLowerCase()) && categoriesTmpInt.indexOf(categoryId) >= 0
                        && subcategoriesTmpInt.indexOf(subcategoryId) >= 0) {
                        accept = true
                    }
                    isFiltered = true
                } else if (!text.isEmpty() && !isEmptyCategory) {
                    // Name and category active, no subcategory: both must match.
                    val categoriesTmpInt = arrayListOf<Int>()

                    item.categoryList!!.split(",").forEach { categoryIdTmp ->
                        categoriesTmpInt.add(categoryIdTmp.toInt())
                    }

                    if (item.name!!.toLowerCase().contains(text.toLowerCase()) && categoriesTmpInt.indexOf(categoryId) >= 0) {
                        accept = true
                    }
                    Log.d(TAG, "filter: search=$accept / name=${text} and category=${categoryId} / company_name=${item.name} and company_cat=${item.categoryId}");
                    isFiltered = true

                } else {
                    // Remaining combinations check each active criterion in turn, assigning accept
                    // each time.
                    if (!text.isEmpty()) {
                        Log.d(TAG, "filter: name=$text");
                        accept = item.name!!.toLowerCase().contains(text.toLowerCase())
                        isFiltered = true
                    }

                    if (!isEmptyCategory) {
                        val categoriesTmpInt = arrayListOf<Int>()

                        item.categoryList!!.split(",").forEach { categoryIdTmp ->
                            categoriesTmpInt.add(categoryIdTmp.toInt())
                            Log.d(TAG, "filter: ${categoryIdTmp.toInt()}");

                        }
                        Log.d(TAG, "filter: category=$categoryId");

                        accept = categoriesTmpInt.indexOf(categoryId) >= 0
                        isFiltered = true
                    }

                    if (!isEmptySubcategory) {
                        val subcategoriesTmpInt = arrayListOf<Int>()

                        item.subcategoryList!!.split(",").forEach { subcategoryIdTmp ->
                            subcategoriesTmpInt.add(subcategoryIdTmp.toInt())
                            Log.d(TAG, "filter: ${subcategoryIdTmp.toInt()}");
                        }

                        Log.d(TAG, "filter: subcategory=$subcategoryId");

                        accept = subcategoriesTmpInt.indexOf(subcategoryId) >= 0
                        isFiltered = true
                    }

                    // The sort position is only logged here; sorting itself uses orderBy after the
                    // loop.
                    val selectedPosition = sortCompany?.selectedItemPosition
                    if (selectedPosition != null) {
                        Log.d(TAG, "filter: selected sort=$selectedPosition");
                    }
                }

                if (accept) {
                    filteredList.add(item)
                }
            }
        }

        // isFiltered is set once any criterion is active, so an active filter with no matches
        // empties the list instead of falling back to all companies.
        if (isFiltered) {
            if (filteredList.isNotEmpty()) {
                Collections.sort(filteredList,  object: Comparator<Company> {
                    override fun compare(o1: Company, o2: Company): Int {
                        return when(orderBy) {
                            // Arguments are swapped for descending order, e.g. ratings 4.5 and 3.0
                            // put the 4.5 company first; name sorting keeps the normal ascending
                            // order.
                            0 -> o2.rating!!.compareTo(o1.rating!!)
                            1 -> o1.name!!.compareTo(o2.name!!)
                            2 -> o2.createdAt!!.compareTo(o1.createdAt!!)
                            else -> o2.rating!!.compareTo(o1.rating!!)
                        }
                    }
                })

                adapter?.updateCompanyList(filteredList)
            } else {
                adapter?.emptyCompanyList()
            }
        } else {
            // Sorts mOriginalCompanies in place, so the stored original order changes and later
            // filter passes start from this order.
            Collections.sort(adapter!!.mOriginalCompanies,  object: Comparator<Company> {
                override fun compare(o1: Company, o2: Company): Int {
                    return when(orderBy) {
                        0 -> o2.rating!!.compareTo(o1.rating!!)
                        1 -> o1.name!!.compareTo(o2.name!!)
                        2 -> o2.createdAt!!.compareTo(o1.createdAt!!)
                        else -> o2.rating!!.compareTo(o1.rating!!)
                    }
                }
            })

            adapter?.setCompanies(adapter!!.mOriginalCompanies)
        }
    }

    override fun onCompanyClick(position: Int) {
        // Looks up the position in mCompanies rather than mOriginalCompanies.
        val company = adapter!!.mCompanies[position]
        val intent = Intent(activity, CompanyDetailActivity::class.java)
        Log.d("TAG", "onCompanyClick has been called")
        // Only the company id is passed, under the key "selected_company"; the detail screen loads
        // the rest.
        intent.putExtra("selected_company", company.companyId as Serializable?)
        startActivity(intent)
    }

    // Calls require a signed-in user; otherwise an info alert asks the user to sign in. The false
    // argument marks an audio call, and the fragment's disposables are passed along.
    override fun onAudioClick(position: Int) {
        if (Helper.mUserData != null) {
            val companyUserId = adapter!!.mCompanies[position].userId.toString()

            Helper.canCall(companyUserId, false, context!!, disposables)
        } else {
            Helper.showErrorAlert(
                getString(R.string.info), getString(R.string.pls_sign_in),
                context!!
            )
        }
    }

    // Same flow as onAudioClick, with true marking a video call.
    override fun onVideoClick(position: Int) {
        if (Helper.mUserData != null) {
            val companyUserId = adapter!!.mCompanies[position].userId.toString()

            Helper.canCall(companyUserId, true, context!!, disposables)
        } else {
            Helper.showErrorAlert(
                getString(R.string.info), getString(R.string.pls_sign_in),
                context!!
            )
        }
    }

    // Disposing ends the pending requests; a disposed CompositeDisposable disposes anything added
    // later instead of keeping it.
    override fun onDestroy() {
        super.onDestroy()
        if(!disposables.isDisposed) {
            disposables.dispose()
        }
    }
}
