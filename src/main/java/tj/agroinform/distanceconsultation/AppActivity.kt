/*
 * Runs the app's main screen and decides at start where the user goes. If the stored language or
 * country id is missing it opens the launcher screen, and if sync is not done it opens the sync
 * screen. Otherwise it applies the locale and inflates the layout. Background single-thread
 * executors then load languages, sectors, countries and the stored user into static Helper fields.
 * Loading the sectors titles the bottom tabs and selects the first one, which fires the tab
 * listener to store the current sector id and show a company fragment. Loading the user rebuilds
 * the toolbar menu, which reads Helper.mUserData.
 */
package tj.agroinform.distanceconsultation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.Executors

import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.LanguageRepository
import tj.agroinform.distanceconsultation.repository.SectorRepository
import tj.agroinform.distanceconsultation.repository.UserRepository
import tj.agroinform.distanceconsultation.utils.AuthenticationUtils
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.utils.LocaleHelper
import tj.agroinform.distanceconsultation.utils.ToastUtils
import tj.agroinform.distanceconsultation.view.ui.AboutActivity
import tj.agroinform.distanceconsultation.view.ui.BottomNavCompanyFragment
import tj.agroinform.distanceconsultation.view.ui.CallHistoryActivity
import tj.agroinform.distanceconsultation.view.ui.FillupBalanceActivity
import tj.agroinform.distanceconsultation.view.ui.HelpActivity
import tj.agroinform.distanceconsultation.view.ui.LauncherActivity
import tj.agroinform.distanceconsultation.view.ui.LoginActivity
import tj.agroinform.distanceconsultation.view.ui.ProfileActivity
import tj.agroinform.distanceconsultation.view.ui.SettingsActivity
import tj.agroinform.distanceconsultation.view.ui.SignupActivity
import tj.agroinform.distanceconsultation.view.ui.SyncActivity
import tj.agroinform.distanceconsultation.viewmodel.FillupBalanceViewModel

/**
 * Shared state lives mostly in Helper's static fields, which the background loaders write and the
 * UI callbacks read.
 */
class AppActivity : AppCompatActivity() {
    private val TAG: String = "AppActivity"
    /**
     * True only during the 2000 ms window after a first back press, and reset by the delayed post
     * in onBackPressed.
     */
    private var doubleBackToExitPressedOnce = false
    private var mMainFrame: FrameLayout? = null
    /**
     * Disposed in onDestroy if it is not already disposed.
     */
    private val disposables = CompositeDisposable()
    /**
     * checkPermissions asks for every entry here that is not yet granted, all in one request.
     */
    private val MANDATORY_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Request code passed with the permission request.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 0x1
    /**
     * Assigned only on the branch where the language and country are set, before the sector loader
     * sends it a message.
     */
    private lateinit var myHandler: Handler
    /**
     * Blocks a second balance dialog when the balance LiveData emits while one is showing. The
     * positive button, the negative button and cancelling the dialog all reset it.
     */
    internal var isBalanceDialogActive = false
    /**
     * Set at the end of onCreate; the balance menu action dereferences it with !!.
     */
    private var mFillupBalanceViewModel: FillupBalanceViewModel? = null
    /**
     * Set from the background user loader only when a stored user exists, so it stays null before
     * then and when there is no user.
     */
    internal var mContext: Context? = null
    /**
     * The first, second and third tabs map to indexes 0, 1 and 2 of Helper.mSectorList. The sector
     * id is stored before the fragment is set. Returning true marks the tab as selected; any other
     * id returns false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // A new fragment is made on each selection, including the programmatic
            // setSelectedItemId calls after sectors load.
            val newFragment = BottomNavCompanyFragment()
            when (item.itemId) {
                R.id.navigation_bottom_first_item -> {
                    Helper.mCurrentCompanySectorId = Helper.mSectorList[0].sectorId
                    Helper.setFragment(newFragment, this@AppActivity)
                    return true
                }
                R.id.navigation_bottom_second_item -> {
                    Helper.mCurrentCompanySectorId = Helper.mSectorList[1].sectorId
                    Helper.setFragment(newFragment, this@AppActivity)
                    return true
                }
                R.id.navigation_bottom_third_item -> {
                    Helper.mCurrentCompanySectorId = Helper.mSectorList[2].sectorId
                    Helper.setFragment(newFragment, this@AppActivity)
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Check if language_id is set or not
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // A default of 0 is treated as not yet chosen.
        val language_id = sharedPref.getInt("app_locale_id", 0)
        val country_id = sharedPref.getInt("app_country_id", 0)
        // Either id at 0 sends the user to the launcher; this activity finishes and the rest of
        // onCreate is skipped.
        if (language_id == 0 || country_id == 0) {
            finish()
            startActivity(Intent(this, LauncherActivity::class.java))
        } else {
            // Sets the sector names as bottom navigation titles
            myHandler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    val m = findViewById<View>(R.id.bottom_navigation) as BottomNavigationView
                    // Tab i takes the name of sector i, so the sector list needs at least as many
                    // entries as the menu has items.
                    for (i in 0 until m.menu.size()) {
                        val btm_item = (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).menu.getItem(i)
                        btm_item.title = Helper.mSectorList[i].name
                    }
                }
            }
            // With sync_done at 0, the sync screen is opened without finishing this activity. The
            // country load, the permission check and the ViewModel setup below still run in that
            // case.
            val sync_done = sharedPref.getInt("sync_done", 0)
            if (sync_done == 0) {
                startActivity(Intent(this, SyncActivity::class.java))
            } else {
                // The locale is set before setContentView so that the inflated views use it.
                LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this))
                setContentView(R.layout.activity_app)

                getListOfLanguages()
                (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
                val sectorRepository = SectorRepository(this)
                val sectorList = ArrayList<Sector>()
                // Each load uses its own executor. Calling shutdown right after execute still lets
                // the queued task finish, and then the thread ends.
                val executor = Executors.newSingleThreadExecutor()
                executor.execute{
                    val list = sectorRepository.getAllSectors(Helper.getCurrentLanguageId(this))
                    if (sectorList.size > 0) sectorList.clear()
                    // On an empty result, Helper.mSectorList and the tab titles are left unchanged
                    // and no tab is selected.
                    if (!list.isEmpty()) {
                        sectorList.addAll(list)
                        Helper.mSectorList = sectorList
                        Helper.mCurrentCompanySectorId = Helper.mSectorList[0].sectorId
                        // The message retitles the tabs on the UI thread. Selecting the first tab
                        // then fires mOnNavigationItemSelectedListener, which shows the fragment
                        // for sector 0.
                        myHandler.sendEmptyMessage(0)
                        runOnUiThread { (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setSelectedItemId(R.id.navigation_bottom_first_item) }
                    }
                }
                executor.shutdown()
                // The user loads in parallel with the sectors; the two tasks share no order.
                getUserData()
                setSupportActionBar(findViewById<View>(R.id.header_toolbar) as Toolbar?)
                supportActionBar?.title = getString(R.string.app_name)
                mMainFrame = findViewById<View>(R.id.main_frame_screen) as FrameLayout
            }
            // Runs on both sync branches, reading the current language id for the country names.
            getListOfCountry()
            checkPermissions()
            // The ViewModel is scoped to this activity and survives configuration changes.
            mFillupBalanceViewModel = ViewModelProviders.of(this).get(FillupBalanceViewModel::class.java)

        }
    }

    /**
     * Collects every mandatory permission that checkCallingOrSelfPermission reports as not
     * granted. On API 23 and above it asks for all of them at once and returns. Below API 23 it
     * only shows a toast.
     */
    private fun checkPermissions() {
        val listPermissionsNeeded = ArrayList<String>()
        for (p in MANDATORY_PERMISSIONS) {
            val result = this.checkCallingOrSelfPermission(p)
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p)
            }
        }

        if (listPermissionsNeeded.size > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(listPermissionsNeeded.toTypedArray(), REQUEST_PERMISSIONS_REQUEST_CODE)
                return
            }
            ToastUtils.showToast(this.mContext, "Permission denied.")
        }
    }

    /**
     * Fills Helper.mLanguageList from the repository in the background. Code that reads the field
     * before the task ends sees its earlier value.
     */
    fun getListOfLanguages() {
        val languageRepository = LanguageRepository(this)
        val languageList = ArrayList<Language>()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute{
            val list = languageRepository.getAllLanguages()
            if (languageList.size > 0) languageList.clear()
            languageList.addAll(list)
            Helper.mLanguageList = languageList
        }
        executor.shutdown()
    }

    /**
     * Like getListOfLanguages, but loads the countries for the current language id into
     * Helper.mCountryList.
     */
    fun getListOfCountry() {
        val countryRepository = CountryRepository(this)
        val countryList = ArrayList<Country>()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val list = countryRepository.getAllCountries(Helper.getCurrentLanguageId(this))
            if (countryList.size > 0) countryList.clear()
            countryList.addAll(list)
            Helper.mCountryList = countryList
        }
        executor.shutdown()
    }

    /**
     * Reloads the sectors for langId and makes sector 0 current. On the UI thread it then
     * reselects the first tab and retitles the menu. Unlike the onCreate path, it has no
     * empty-list check before reading index 0.
     */
    fun getListOfSectors(langId: Int) {
        val sectorRepository = SectorRepository(this)
        val sectorList = ArrayList<Sector>()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute{
            val list = sectorRepository.getAllSectors(langId)
            if (sectorList.size > 0) sectorList.clear()
            sectorList.addAll(list)
            Helper.mSectorList = sectorList
            Helper.mCurrentCompanySectorId = Helper.mSectorList[0].sectorId
            runOnUiThread {
                (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setSelectedItemId(R.id.navigation_bottom_first_item)
                setSectorNameInMenu()
            }
        }
        executor.shutdown()
    }

    /**
     * Reads the stored user off the main thread and publishes it to Helper.mUserData, even when it
     * is null. A non-null user's numeric id, as text, and its access token are passed to
     * AuthenticationUtils.authenticate. The callback reports the outcome through a toast.
     */
    fun getUserData() {
        val userRepository = UserRepository(this)
        val executor = Executors.newSingleThreadExecutor()
        executor.execute{
            val user = userRepository.user
            Helper.mUserData = user
            if (user != null) {
                val sendBirdUserId = user.user_id.toString()
                val accessToken = user.access_token
                mContext = this@AppActivity
                // The menu may have been built before the user was loaded.
                runOnUiThread { invalidateOptionsMenu() }
                AuthenticationUtils.authenticate(mContext, sendBirdUserId, accessToken, object : AuthenticationUtils.AuthenticateHandler {
                    override fun onResult(isSuccess: Boolean) {
                        if (isSuccess) {
                            // Records RESULT_OK with no data on a successful authentication.
                            setResult(Activity.RESULT_OK, null)
                            ToastUtils.showToast(this@AppActivity.mContext, "Authentication in SendBird done successfully")
                        } else {
                            ToastUtils.showToast(this@AppActivity.mContext, "Some error when authenticating")
                        }
                    }
                })
            }
        }
        executor.shutdown()
    }

    /**
     * Same titling as the handler in onCreate, but it is called directly from a runOnUiThread
     * block in getListOfSectors.
     */
    private fun setSectorNameInMenu() {
        val btm_nav = (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).menu
        for (i in 0 until btm_nav.size()) {
            (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).menu.getItem(i).title = Helper.mSectorList[i].name
        }
    }

    /**
     * With a loaded user, it hides sign-in and register and shows profile, logout and balance.
     * Without one, the items keep their visibility from the menu resource. invalidateOptionsMenu
     * in getUserData makes this run again after the user loads.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)

        if (Helper.mUserData != null) {
            menu?.findItem(R.id.action_sign_in)?.isVisible = false
            menu?.findItem(R.id.action_register)?.isVisible = false
            menu?.findItem(R.id.action_profile)?.isVisible = true
            menu?.findItem(R.id.action_logout)?.isVisible = true
            menu?.findItem(R.id.action_balance)?.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sign_in -> {
                startActivity(Intent(this, LoginActivity::class.java))
                return true
            }
            R.id.action_register -> {
                startActivity(Intent(this, SignupActivity::class.java))
                return true
            }
            R.id.action_help -> {
                startActivity(Intent(this, HelpActivity::class.java))
                return true
            }
            R.id.action_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                return true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            R.id.action_profile -> {
                startActivity(Intent(this, ProfileActivity::class.java))
                return true
            }
            // Logout runs only after the user confirms; the negative button does nothing beyond
            // closing the dialog.
            R.id.action_logout -> {
                val alertDialog = AlertDialog.Builder(this)
                val listner = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            val executor = Executors.newSingleThreadExecutor()
                            executor.execute{
                                // Deletes the stored user off the main thread and clears the
                                // cached copy. It then finishes and restarts with this activity's
                                // own intent, so the new instance builds its menu with no user.
                                UserRepository(this@AppActivity).delete()
                                Helper.mUserData = null
                                finish()
                                startActivity(intent)
                            }
                            executor.shutdown()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> {
                        }
                    }
                }
                alertDialog.setMessage(getString(R.string.are_you_sure_to_logout_from_app))
                alertDialog.setPositiveButton(getString(R.string.yes), listner)
                alertDialog.setNegativeButton(getString(R.string.no), listner).show()
                return true
            }
            R.id.action_balance -> {
                // Old observers are removed before observing, so repeated taps keep one observer
                // and show one dialog per emission.
                mFillupBalanceViewModel!!.loadBalance()
                mFillupBalanceViewModel!!.balance.removeObservers(this)
                mFillupBalanceViewModel!!.balance.observe(this, Observer { bal: Double ->
                    if (bal >= 0) {
                        if (!isBalanceDialogActive) {
                            val dialog = AlertDialog.Builder(this)
                                    .setCancelable(true)
                                    .setTitle(getString(R.string.user_balance))
                                    .setMessage("Ваш баланс: " + bal + "$")
                                    .setPositiveButton(getString(R.string.fillup_balance)) { dialog
                                                                                       , which ->
                                        val intent = Intent(this, FillupBalanceActivity::class.java)
                                        startActivity(intent)
                                        isBalanceDialogActive = false
                                    }
                                    .setNegativeButton(getString(R.string.close)) { dialog, which ->
                                        dialog.dismiss()
                                        isBalanceDialogActive = false
                                    }
                                    .setOnCancelListener { dialog -> isBalanceDialogActive = false }
                                    .show()
                            // The flag is set after show(), and every way of closing the dialog
                            // clears it.
                            isBalanceDialogActive = true
                        }
                    }
                })
                return true
            }
            R.id.action_calllog -> {
                startActivity(Intent(this,CallHistoryActivity::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The first press sets the flag and shows a toast; a second press inside 2000 ms exits. For
     * example, presses at 0 ms and 1500 ms exit, while a press at 2500 ms only shows the toast
     * again.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finish()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.click_back_again_to_exit), Toast.LENGTH_LONG).show()

        // Handler() binds to the main looper here, so the reset runs on the UI thread after 2000
        // ms.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }
}
