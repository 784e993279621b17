/*
 * Shows a first-run picker that downloads the language and country lists at the same time, saves
 * each list through its repository, and fills two spinners. The country spinner only lists
 * countries whose languageId matches the chosen language, so it can be filled only once both a
 * language is chosen and mCountries is loaded; whichever of these happens last fills it. Each
 * download bumps a shared counter when it ends, whether it succeeds or fails, and the progress bar
 * is hidden at two. Submit saves both ids to the default SharedPreferences and moves on to
 * AppActivity.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tj.agroinform.distanceconsultation.AppActivity
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.LanguageRepository
import tj.agroinform.distanceconsultation.view.adapter.CountrySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.LanguageSpinnerAdapter

class LauncherActivity : AppCompatActivity() {

    private lateinit var mLanguageSpinner: Spinner
    private lateinit var mCountrySpinner: Spinner
    /**
     * Stays null until the country download succeeds, and stays null if it fails. The language
     * listener skips the country spinner while it is null, so the spinner stays disabled.
     */
    private var mCountries: MutableList<Country>? = null
    private lateinit var mProgressBar: ProgressBar
    /**
     * Counts finished downloads, failures included, so it reaches 2 once both requests have ended.
     */
    private var mTotalDownloadSpravochnik: Int = 0

    private lateinit var mLanguageSpinnerAdapter: LanguageSpinnerAdapter
    private lateinit var mCountrySpinnerAdapter: CountrySpinnerAdapter

    private lateinit var mSubmitLauncher: Button

    /**
     * Both selections are lateinit and are set only by the spinner listeners, which is why Submit
     * checks isInitialized before reading them.
     */
    private lateinit var mSelectedLanguage: Language
    private lateinit var mSelectedCountry: Country

    /**
     * Holds both network subscriptions so onDestroy can cancel any that are still running.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        mLanguageSpinner = findViewById(R.id.launcher_language_spinner)
        mCountrySpinner = findViewById(R.id.launcher_country_spinner)

        mSubmitLauncher = findViewById(R.id.launcher_submit_data)
        mProgressBar = findViewById(R.id.launcher_progress_bar)

        // Everything stays locked until stopProgressBar sees that both downloads have ended.
        mCountrySpinner.isEnabled = false
        mProgressBar.visibility = View.VISIBLE
        mSubmitLauncher.isEnabled = false

        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // With no connection this only shows a message that stays until dismissed; the downloads
        // below still start and will end in onError.
        if (activeNetwork == null || !activeNetwork.isConnected) {
            val root: LinearLayout = findViewById(R.id.my_launcher)
            Snackbar.make(
                root,
                "Нет соединения с Интернет. Пожалуйста, повторите позже",
                Snackbar.LENGTH_INDEFINITE
            ).show()
        }

        // Both requests run in parallel and may finish in either order, so neither callback may
        // assume the other list is ready.
        fetchLanguage()
        fetchCountries()


        mLanguageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder, whose language_id is null, so picking it leaves
                // the country list as it is. Example: with [placeholder, A id 1, B id 2], position
                // 2 gives B and only countries with languageId 2 are kept.
                mSelectedLanguage = mLanguageSpinnerAdapter.getItem(position)!!
                if (mCountries != null && mSelectedLanguage.language_id != null) {
                    mCountrySpinner.isEnabled = true

                    // Placeholder entry first, then the countries of the selected language
                    val listCountry: MutableList<Country> =
                        arrayListOf(Country(null, null, getString(R.string.select_country), null))

                    mCountries?.forEach {
                        if (it.languageId == mSelectedLanguage.language_id)
                            listCountry.add(it)
                    }
                    // A new adapter is built on every language change, so the list always starts
                    // with the country placeholder; a language with no countries leaves only that
                    // placeholder.
                    mCountrySpinnerAdapter = CountrySpinnerAdapter(application, listCountry)
                    mCountrySpinner.adapter = mCountrySpinnerAdapter
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }

        mCountrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder, whose countryId is null, and Submit turns it
                // away.
                mSelectedCountry = mCountrySpinnerAdapter.getItem(position)!!
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        mSubmitLauncher.setOnClickListener {
            // Submit needs a real language and country; the placeholders carry null ids.
            if (!::mSelectedLanguage.isInitialized || mSelectedLanguage.language_id == null) {
                Toast.makeText(this, getString(R.string.select_language), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!::mSelectedCountry.isInitialized || mSelectedCountry.countryId == null) {
                Toast.makeText(this, getString(R.string.select_country), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Preferences are written before finishing, and finish() takes this screen off the
            // back stack, so Back from AppActivity does not return here.
            savePreference()
            finish()
            val intent = Intent(this@LauncherActivity, AppActivity::class.java)
            startActivity(intent)
        }

    }


    private fun fetchLanguage() {
        // A new Api instance is built from the shared Retrofit object on each call.
        App.retrofit.create(Api::class.java)
            .getLanguages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<MutableList<Language>> {
                var repository: LanguageRepository = LanguageRepository(this@LauncherActivity)

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    Log.d("LauncherActivity", "onSubscribe: ")
                }

                override fun onSuccess(languages: MutableList<Language>) {

                    // The list is stored before the placeholder is added, so the placeholder is
                    // never saved to the repository.
                    repository.batchInsert(languages, true)

                    // Putting the placeholder at index 0 makes it the spinner's first and default
                    // item.
                    languages.add(0, Language(null, getString(R.string.select_language)))
                    mLanguageSpinnerAdapter = LanguageSpinnerAdapter(application, languages)
                    mLanguageSpinner.adapter = mLanguageSpinnerAdapter
                    mTotalDownloadSpravochnik++
                    stopProgressBar()
                }

                // On failure the language spinner gets no adapter, so Submit stays unusable even
                // after the progress bar goes away.
                override fun onError(e: Throwable) {
                    Log.d("LauncherActivity", "onError: $e")
                    mTotalDownloadSpravochnik++
                    stopProgressBar()
                }
            })
    }

    private fun fetchCountries() {
        App.retrofit.create(Api::class.java)
            .getCountries()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<MutableList<Country>> {
                var repository: CountryRepository = CountryRepository(this@LauncherActivity)

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    Log.d("LauncherActivity", "onSubscribe: ")
                }

                override fun onSuccess(countries: MutableList<Country>) {
                    // mCountries keeps the full list for every language; filtering happens in the
                    // language listener.
                    repository.batchInsert(countries, true)
                    mCountries = countries
                    // A language picked before the countries arrived gets its countries now
                    mLanguageSpinner.selectedView?.let { mLanguageSpinner.onItemSelectedListener?.onItemSelected(mLanguageSpinner, it, mLanguageSpinner.selectedItemPosition, 0) }
                    mTotalDownloadSpravochnik++
                    stopProgressBar()
                }

                override fun onError(e: Throwable) {
                    Log.d("LauncherActivity", "onError: ")
                    // mCountries stays null here, so the country spinner is never enabled and
                    // Submit cannot pass its country check.
                    mTotalDownloadSpravochnik++
                    stopProgressBar()


                }
            })
    }

    /**
     * Expects a real language and country to be chosen, which the Submit listener makes sure of;
     * the placeholder entries carry null ids, which the !! would reject.
     */
    private fun savePreference() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()
        // The !! calls rely on the checks in the Submit listener; the ids are stored as ints under
        // fixed keys.
        editor.putInt("app_country_id", mSelectedCountry.countryId!!)
        editor.putInt("app_locale_id", mSelectedLanguage.language_id!!)
        editor.putString("app_locale", mSelectedLanguage.langCode)
        // apply() writes to disk in the background, so the values are already visible in memory
        // when AppActivity starts.
        editor.apply()
    }

    /**
     * Both observers call this on the main thread because of observeOn, so the counter is only
     * read and changed from one thread.
     */
    fun stopProgressBar() {
        Log.d("LauncherActivity", "stopProgressBar: ${mTotalDownloadSpravochnik}")
        // Both reference lists (languages and countries) have finished loading
        if (mTotalDownloadSpravochnik == 2) {
            mProgressBar.visibility = View.GONE
            mSubmitLauncher.isEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing cancels requests still in flight, so their callbacks do not touch views after
        // the activity is destroyed.
        if (!disposables.isDisposed) disposables.dispose()
    }

}
