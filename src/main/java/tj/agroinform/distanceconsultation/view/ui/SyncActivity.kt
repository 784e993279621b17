/*
 * Downloads eight reference lists from the server and stores each in its local repository, then
 * reports the result on a progress screen. onCreate starts all eight requests at once; each one
 * adds one to a shared counter on success or on error and sends an empty message to a main-thread
 * Handler. The Handler re-checks completion on every message. The company list also starts two
 * file downloads on a worker thread, and those downloads move a second pair of counters. Once all
 * counters are complete, the screen shows either a success text with a restart button or the retry
 * controls. Any list that fails appends its message to an error text.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.NonNull
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

import okhttp3.ResponseBody

import tj.agroinform.distanceconsultation.AppActivity
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanySector
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.model.Oblast
import tj.agroinform.distanceconsultation.model.Sector
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.CategoryRepository
import tj.agroinform.distanceconsultation.repository.CompanyRepository
import tj.agroinform.distanceconsultation.repository.CompanySectorRepository
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.LanguageRepository
import tj.agroinform.distanceconsultation.repository.OblastRepository
import tj.agroinform.distanceconsultation.repository.SectorRepository
import tj.agroinform.distanceconsultation.repository.SubcategoryRepository
import tj.agroinform.distanceconsultation.utils.FileHelper
import tj.agroinform.distanceconsultation.utils.Helper

/**
 * All progress state lives in this instance. A retry goes through recreate(), so the counters and
 * the error flag start again from zero and false.
 */
class SyncActivity : AppCompatActivity() {

    /**
     * Receives one empty message per finished task; its only job is to re-run the completion
     * check. It is assigned at the end of onCreate.
     */
    private lateinit var myhandler: Handler
    private var mOperationLogsLiveData: MutableLiveData<String>? = null
    private var operationLogsList: ListView? = null
    private var operationLogAdapter: ArrayAdapter<String>? = null
    val disposables = CompositeDisposable()
    val TAG = "SyncActivity"
    private var mSyncErrorTextView: TextView? = null
    private var mSyncErrorTextTextView: TextView? = null

    private var restartBtn: Button? = null
    private var mCurrentLanguageId: Int? = null

    /**
     * Raised by downloadFile after each attempt, both when it returns normally and when it catches
     * an IOException.
     */
    private var mCompanyLogoDownloaded = 0
    /**
     * Starts at 0 and is raised just before each logo download. If the company list fails, it
     * stays 0, so the logo part of the completion check (0 >= 0) holds at once.
     */
    var mCompanyLogoTotal = 0
    /**
     * Equals the number of fetch calls made in onCreate. If a fetch is added without changing
     * this, the success screen shows before that fetch finishes; if one is removed, the check
     * never passes.
     */
    private val mTotalNumSpravochniks = 8
    /**
     * Raised once per list, on success and on error alike, so it reaches the total whatever each
     * request returns.
     */
    var mTotalDownloadedSpravochniks = 0
    /**
     * Set by any list's onError and never cleared within this instance. It picks between the
     * success view and the retry view.
     */
    var hasError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // The same preferences object is captured by the restart button listener further down.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to 3 when no value is stored. The id is passed to most list requests and
        // later handed to Helper.
        mCurrentLanguageId = pref.getInt("app_locale_id", 3)
        Log.d("SyncActivity", "onCreate: zabon " + mCurrentLanguageId)

        mSyncErrorTextView = findViewById(R.id.sync_error)
        mSyncErrorTextTextView = findViewById(R.id.sync_error_text)

        // Both retry controls do the same thing: they trigger onRestart, which recreates the
        // activity.
        val syncAgainBtn = findViewById<ImageView>(R.id.sync_again_btn)
        val syncAgainBtn2 = findViewById<TextView>(R.id.sync_again_btn2)
        syncAgainBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // recreate() builds a new instance whose onCreate starts all eight requests again,
                // with fresh counters.
                onRestart()
            }
        })
        syncAgainBtn2.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                onRestart()
            }
        })
        // The layout may not contain this button, so every use of it is null-checked.
        restartBtn = findViewById<Button>(R.id.restartApp)
        if(restartBtn != null){
            restartBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Writes sync_done = 1 with apply(), which stores the value in the background,
                    // before leaving this screen.
                    val editor = pref.edit()
                    editor.putInt("sync_done", 1)
                    editor.apply()
                    // Sets the language on Helper before AppActivity starts, so the next screen
                    // can read it.
                    Helper.mCurrentLanguageId = mCurrentLanguageId
                    finish()
                    val intent = Intent(this@SyncActivity, AppActivity::class.java)
                    startActivity(intent)
                }
            })
        }

        // All requests start at once and complete in any order. Completion is judged only by the
        // counters, never by order.
        fetchLanguagesFromServer()
        fetchCountryFromServer()
        fetchOblastFromServer()
        fetchSectorFromServer()
        fetchCategoryFromServer()
        fetchSubcategoryFromServer()
        fetchCompanyFromServer()
        fetchCompanySectorFromServer()

        // Assigning the handler after the requests start still works. observeOn(mainThread) posts
        // each callback to the main looper, which cannot run it until onCreate returns. The logo
        // worker is started only from such a callback.
        myhandler = @SuppressLint("HandlerLeak")
        object : Handler() {
            @SuppressLint("RestrictedApi")
            override fun handleMessage(msg: Message) {
                // The message contents are ignored, and the views are looked up again on each
                // message.
                val pb = findViewById<ProgressBar>(R.id.sync_progressbar)
                val btns = findViewById<LinearLayout>(R.id.sync_btn_container)
                Log.d("SyncActivity", "mCompanyLogoDownloaded: $mCompanyLogoDownloaded")
                Log.d("SyncActivity", "mCompanyLogoTotal: $mCompanyLogoTotal")
                Log.d("SyncActivity", "mTotalDownloadedSpravochniks: $mTotalDownloadedSpravochniks")
                Log.d("SyncActivity", "mTotalNumSpravochniks: $mTotalNumSpravochniks")
                // Example: seven lists are done. Company onSuccess raises the logo total to 1 and
                // then 2, both downloads raise the downloaded count to 2, and the final
                // main-thread step makes the list count 8. Now 8 >= 8 and 2 >= 2, so the result is
                // shown.
                if (mTotalDownloadedSpravochniks >= mTotalNumSpravochniks && mCompanyLogoDownloaded >= mCompanyLogoTotal) {
                    // A single failed list among the eight is enough to take the retry branch
                    // instead of the success branch.
                    if (!hasError) {
                        pb.visibility = View.GONE
                        val txt = findViewById<TextView>(R.id.sync_in_progress_text)
                        txt.text = getString(R.string.spravochniki_updated_successfully)
                        if(restartBtn != null){
                            restartBtn!!.visibility = View.VISIBLE
                        }
                    } else {
                        // Shows the retry controls wired in onCreate and hides the progress bar.
                        btns.visibility = View.VISIBLE
                        pb.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * Blocks the calling thread for the whole request, so it is called only from the company
     * executor thread. It writes the body to the app's files directory under fileName and unzips
     * it when the URL names a .zip.
     */
    fun downloadFile(fileUrl: String, fileName: String) {
        Log.d(TAG, "Task to download $fileUrl")

        val api = App.retrofit.create(Api::class.java)
        val downloadFile = api.downloadFile(fileUrl)
        try {
            // execute() runs the request synchronously, unlike the list requests, which are
            // scheduled through RxJava.
            val response = downloadFile.execute()
            Log.d(TAG, "${response.body()}")
            // With a null body nothing is written, but the attempt is still counted below.
            if (response.body() != null) {
                val success = writeResponseBodyToDisk(response.body()!!, fileName)
                // The check is a substring test on the URL. The archive is extracted into the same
                // directory it was written to. The write result is only logged.
                if (fileUrl.contains(".zip")) {
                    val baseDir = "${this.filesDir.absolutePath}/"
                    val filePath = "${baseDir}${fileName}"
                    FileHelper.unzip(filePath, baseDir)
                    Log.d("SyncActivity", "unzip shud berun")
                }
                Log.d(TAG, "file $fileName download was a success? $success")
            }
            // Counted in both the normal path and the IOException path, so that the downloaded
            // count can catch up with mCompanyLogoTotal.
            mCompanyLogoDownloaded++
            myhandler.sendEmptyMessage(0)
        } catch (ex: IOException) {
            Log.d(TAG, ex.message)
            mCompanyLogoDownloaded++
            myhandler.sendEmptyMessage(0)
        }
    }


    /**
     * Streams the body to filesDir/fileName and returns true once flushed. FileOutputStream
     * truncates any existing file of that name. Returns false on an IOException while reading or
     * writing.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName: String): Boolean {
        try {
            val path = "${this.filesDir.absolutePath}/"
            val filePath = "${path}${fileName}"
            val destinationFile = File(filePath)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                // Each read fills at most 4096 bytes. For a 10000-byte body, reads of 4096, 4096
                // and 1808 bytes would be followed by -1, which ends the loop.
                val buffer = ByteArray(4096)
                val fileSize = body.contentLength()
                inputStream = body.byteStream()
                outputStream = FileOutputStream(destinationFile)
                var imNotDoneYet = true
                while (imNotDoneYet) {
                    val read = inputStream.read(buffer)
                    if (read != -1) {
                        outputStream.write(buffer, 0, read)
                    } else
                        imNotDoneYet = false
                }
                outputStream.flush()
                return true
            } catch (e: IOException) {
                return false
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: IOException) {
            return false
        }

    }

    /**
     * Sets the pattern for every list fetch: the request runs on the io scheduler, results arrive
     * on the main thread, the list is batch-inserted, the counter is raised and the handler is
     * notified. Errors are shown, flagged and counted the same way.
     */
    fun fetchLanguagesFromServer() {
        // The only list request made without the language id.
        val languages = App.retrofit.create(Api::class.java).languages
        val languageRepository = LanguageRepository(this)

        languages.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Language>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        // Each subscription is kept so that onDestroy can cancel it.
                        disposables.add(d)
                        Log.d(TAG, "onSubscribe: ")
                    }

                    override fun onSuccess(@NonNull languageList: List<Language>) {
                        // Runs on the main thread because of observeOn above.
                        languageRepository.batchInsert(languageList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchLanguagesFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        // Each error line is prefixed with the list name and ends in a newline, so
                        // messages stack one per line in the error text.
                        printErrorMessage("Language: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchLanguagesFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchCountryFromServer() {
        // This request, and all the remaining list requests, pass the language id read in
        // onCreate.
        val countries = App.retrofit.create(Api::class.java).getCountries(mCurrentLanguageId)
        val countryRepository = CountryRepository(this)

        countries.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Country>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull countryList: List<Country>) {
                        countryRepository.batchInsert(countryList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCountryFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Country: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCountryFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchOblastFromServer() {
        val oblasts = App.retrofit.create(Api::class.java).getOblasts(mCurrentLanguageId)
        val oblastRepository = OblastRepository(this)

        oblasts.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Oblast>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull oblastList: List<Oblast>) {
                        oblastRepository.batchInsert(oblastList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchOblastFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Oblast: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchOblastFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchSectorFromServer() {
        val sectors = App.retrofit.create(Api::class.java).getSectors(mCurrentLanguageId)
        val sectorRepository = SectorRepository(this)

        sectors.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Sector>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull sectorList: List<Sector>) {
                        sectorRepository.batchInsert(sectorList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchSectorFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Sector: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchSectorFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchCategoryFromServer() {
        val categories = App.retrofit.create(Api::class.java).getCategories(mCurrentLanguageId)
        val categoryRepository = CategoryRepository(this)

        categories.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Category>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull categoryList: List<Category>) {
                        categoryRepository.batchInsert(categoryList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCategoryFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Category: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCategoryFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchSubcategoryFromServer() {
        val subcategories = App.retrofit.create(Api::class.java).getSubcategories(mCurrentLanguageId)
        val subcategoryRepository = SubcategoryRepository(this)

        subcategories.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Subcategory>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull subcategoryList: List<Subcategory>) {
                        subcategoryRepository.batchInsert(subcategoryList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchSubcategoryFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Subcategory: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchSubcategoryFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchCompanyFromServer() {
        val api = App.retrofit.create(Api::class.java)
        // The same country id picks the companies and forms the name of the logo archive below.
        val countryId = Helper.getCurrentCountryId(this)
        val companies = api.getCompanies(countryId,
                mCurrentLanguageId)
        val companyRepository = CompanyRepository(this)

        companies.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<Company>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull companyList: List<Company>) {
                        // The list is stored first; its counter is raised only after the logo work
                        // finishes.
                        companyRepository.batchInsert(companyList, true)
                        // download logo
                        val executor = Executors.newSingleThreadExecutor()
                        executor.execute(object : Runnable {
                            override fun run() {
                                // The total is raised before each download, so the downloaded
                                // count never runs ahead of it.
                                mCompanyLogoTotal++
                                val fileUrl = "/images/company-logo.png"
                                val fileName = "company-logo.png"
                                downloadFile(fileUrl, fileName)
                                mCompanyLogoTotal++
                                val fileUrl2 = "/logo_$countryId.zip"
                                val fileName2 = "logo.zip"
                                downloadFile(fileUrl2, fileName2)
                                // Counted only after both downloads return, so the company list
                                // reports last of its own work. Logo failures do not set hasError.
                                // Counted on the main thread, like the other lists, so that no
                                // increment is lost.
                                runOnUiThread {
                                    mTotalDownloadedSpravochniks++
                                    Log.d("SyncActivity", "fetchCompanyFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                                    Log.d(TAG, "done!!!!")
                                    myhandler.sendEmptyMessage(0)
                                }
                            }
                        })
                        // shutdown() lets the submitted task run to the end and then lets the
                        // thread exit; it accepts no further tasks.
                        executor.shutdown()

                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("Company: " + e.message + "\n")
                        hasError = true
                        // On failure no logo task starts, so mCompanyLogoTotal stays 0 and the
                        // logo condition in the handler is met.
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCompanyFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    fun fetchCompanySectorFromServer() {
        val api = App.retrofit.create(Api::class.java)
        // Takes the same country and language parameters as the company request.
        val countryId = Helper.getCurrentCountryId(this)
        val companySector = api.getCompanySector(countryId,
                mCurrentLanguageId)
        val companySectorRepository = CompanySectorRepository(this)

        companySector.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<CompanySector>> {
                    override fun onSubscribe(@NonNull d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(@NonNull companySectorList: List<CompanySector>) {
                        companySectorRepository.batchInsert(companySectorList, true)
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCompanySectorFromServer success: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }

                    override fun onError(@NonNull e: Throwable) {
                        printErrorMessage("CompanySector: " + e.message + "\n")
                        hasError = true
                        mTotalDownloadedSpravochniks++
                        Log.d("SyncActivity", "fetchCompanySectorFromServer error: mTotalDownloadedSpravochniks=$mTotalDownloadedSpravochniks")
                        myhandler.sendEmptyMessage(0)
                    }
                })
    }

    /**
     * Makes both error views visible and appends the message, so texts from several failed lists
     * accumulate. Views missing from the layout are skipped.
     */
    fun printErrorMessage(message: String) {
        if (mSyncErrorTextView != null) {
            mSyncErrorTextView!!.visibility = View.VISIBLE
        }
        if (mSyncErrorTextTextView != null) {
            mSyncErrorTextTextView!!.visibility = View.VISIBLE
        }
        if (mSyncErrorTextTextView != null) {
            mSyncErrorTextTextView!!.append(message)
        }
    }

    /**
     * Called by the retry controls, and by the system whenever this stopped activity comes back to
     * the front. In both cases recreate() starts the whole sync again.
     */
    override fun onRestart() {
        super.onRestart()
        recreate()
    }

    /**
     * dispose() on the CompositeDisposable also disposes any subscription added to it afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels the requests still in flight, so no callback reaches a destroyed activity.
        if (!disposables.isDisposed) disposables.dispose()
    }
}
