/*
 * Shows one company's full details and lets a signed-in user rate it. onCreate reads the company
 * id from the intent and observes the repository's LiveData; each non-null record it delivers goes
 * through setContents, which fills the views and reveals only the groups whose values are present.
 * The star button opens the rating dialog, which checks connectivity before storeCompanyRate posts
 * the rating with the user's bearer token. On success the dialog and the activity close; on
 * failure a mapped error message is shown. The rate request and the call checks share one
 * CompositeDisposable, which onDestroy disposes.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.CompanyFullInformation
import tj.agroinform.distanceconsultation.model.CompanyResponse
import tj.agroinform.distanceconsultation.model.RateCompany
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.CompanyRepository
import tj.agroinform.distanceconsultation.utils.Helper

class CompanyDetailActivity : AppCompatActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Stays 0 unless the intent carries "selected_company"; without that extra no company is
     * loaded at all.
     */
    private var companyId: Int = 0
    /**
     * Replaced on every LiveData emission, so setContents and the call handlers always read the
     * latest record.
     */
    private var mSelectedCompany: CompanyFullInformation? = null
    private var companyRating: RatingBar? = null
    private var companyRatingNumber: TextView? = null
    private var starButton: ImageButton? = null

    private var companyLogo: CircleImageView? = null
    private var companyName: TextView? = null
    private var categoryName: TextView? = null
    private var companySubcategory: TextView? = null
    private var companyDescription: TextView? = null
    private var contactDetailText: TextView? = null
    private var companyAddress: TextView? = null
    private var companyPhone: TextView? = null
    private var companyMail: TextView? = null
    private var companyWebsite: TextView? = null
    private var companyAudioTarif: TextView? = null
    private var companyVideoTarif: TextView? = null

    /**
     * Nullable, but only ever assigned here, so the !! in customDialog holds.
     */
    private var customAddReviewAlert: Int? = R.layout.rate_dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_detail)

        companyLogo = findViewById(R.id.company_logo)
        companyName = findViewById(R.id.company_name)
        categoryName = findViewById(R.id.category_name)
        companySubcategory = findViewById(R.id.company_subcategories)
        companyDescription = findViewById(R.id.company_description)
        contactDetailText = findViewById(R.id.contact_detail_text)
        companyAddress = findViewById(R.id.company_address)
        companyPhone = findViewById(R.id.company_phone)
        companyMail = findViewById(R.id.company_mail)
        companyWebsite = findViewById(R.id.company_website)
        companyAudioTarif = findViewById(R.id.company_audio_tarif)
        companyVideoTarif = findViewById(R.id.company_video_tarif)
        starButton = findViewById(R.id.star_button)
        companyRating = findViewById(R.id.company_detail_rating)
        companyRatingNumber = findViewById(R.id.company_detail_rating_number)


        // The LiveData is observed with this activity as lifecycle owner, so updates stop once the
        // activity is destroyed.
        var companyRepository = CompanyRepository(this)

        if(intent.hasExtra("selected_company")){
            companyId = intent.getIntExtra("selected_company",0)
            companyRepository.getCompanyFullInformationById(companyId,  Helper.getCurrentLanguageId(this)).observe(this, Observer {
                mSelectedCompany = it

                if(mSelectedCompany != null){
                    setContents()
                }
            })

            // The star button is only made visible for a signed-in user, which storeCompanyRate
            // relies on when it reads Helper.mUserData with !!.
            if(Helper.mUserData != null){
                starButton?.visibility = View.VISIBLE

                starButton?.setOnClickListener {
                    customDialog()
                }
            }

            // Runs after the sign-in check, so sector id 1 hides the star button and rating bar
            // even for a signed-in user.
            if(Helper.mCurrentCompanySectorId == 1){
                starButton?.visibility = View.GONE
                companyRating?.visibility = View.GONE
            }
        }
    }


    /**
     * builder.show() returns the AlertDialog handle, which is passed on to storeCompanyRate so a
     * successful request can dismiss it.
     */
    private fun customDialog(){
        val li = layoutInflater
        val view = li.inflate(customAddReviewAlert!!, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.show()

        // A touch outside the dialog does not close it, so a half-entered rating is not lost by a
        // stray tap.
        dialog.setCanceledOnTouchOutside(false)

        val saveButton = view.findViewById<Button>(R.id.save_rating_dialog)
        val cancelButton = view.findViewById<Button>(R.id.cancel_rating_dialog)
        val rateComment = view.findViewById<EditText>(R.id.add_rating_comment)
        val rateBar = view.findViewById<RatingBar>(R.id.set_company_rating)
        // Starts at 0 and only changes through the bar listener. If the user never touches the
        // bar, Save treats the value as no rating; setting 3.5 stars makes rateMark 3.5 and Save
        // proceeds.
        var rateMark = 0f


        rateBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser -> rateMark = rating }

        saveButton.setOnClickListener {
            if(rateMark > 0f){
                // Each Save press starts a fresh connectivity check, and only a true result sends
                // the rating.
                Helper.hasInternetConnection().subscribe { hasInternet ->

                    if (hasInternet) {
                        Log.d("CompanyDetailActivity", "customDialog: save")
                        storeCompanyRate(rateMark, rateComment.text.toString(),dialog )
                    } else {
                        val alertTitle = getString(R.string.title_notifications)
                        val alertDescription =
                            getString(R.string.server_not_responding_internet_disabled)
                        showErrorAlert(alertTitle, alertDescription)
                    }
                }
            } else {
                // A zero rating shows a prompt instead of sending, and the rating dialog stays
                // open for another try.
                val alertTitle = getString(R.string.title_notifications)
                val alertDescription = getString(R.string.leave_rating)
                showErrorAlert(alertTitle, alertDescription)
            }
        }

        cancelButton.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Builds the request, posts it through Retrofit on the io scheduler and delivers the result on
     * the main thread, so the callbacks can touch views and dialogs.
     */
    fun storeCompanyRate(rate: Float, rateComment: String, alert: AlertDialog){

        // Needs a signed-in user. The company id sent is the loaded record's id, or the intent
        // extra while the company has not loaded yet.
        val rateCompany = RateCompany(
            companyId = mSelectedCompany?.company?.companyId ?: companyId,
            rate = rate,
            userId = Helper.mUserData!!.user_id,
            comment = rateComment)

        Log.d("CompanyDetailActivity", "storeCompanyRate: $rateCompany")

        // The token is sent as "Bearer " followed by the token string; mUserData must be non-null
        // here.
        App.retrofit.create(Api::class.java).rateCompany(rateCompany,"Bearer " + Helper.mUserData!!.token.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<CompanyResponse> {
                override fun onSuccess(response: CompanyResponse) {

                    // Uses the application context, so the toast survives the finish() call that
                    // follows.
                    Toast.makeText(this@CompanyDetailActivity.applicationContext, getString(R.string.your_rate_accepted), Toast.LENGTH_LONG).show()
                    alert.dismiss()
                    // Closes the detail screen after a successful rating; the shown rating is not
                    // refreshed first.
                    finish()

                }

                override fun onSubscribe(d: Disposable) {
                    // Registering the subscription lets onDestroy cancel a pending request, so
                    // these callbacks do not run against a finished activity.
                    disposables.add(d)
                }

                // Reads an HttpException's error body as JSON with an integer "status". The
                // rating dialog stays open, so the user can try again.
                override fun onError(e: Throwable) {
                    // Null when the failure is not an HttpException or carries no error body.
                    val error = (e as? HttpException)?.response()?.errorBody()?.string()
                    Log.d("CompanyDetailActivity", "onError: $error")
                    // The try/catch keeps a malformed body from being thrown out of onError; an
                    // empty object is used instead.
                    val errorJson = try { JSONObject(error ?: "") } catch (ex: JSONException) { JSONObject() }
                    var alertDescription = getString(R.string.error_try_again)
                    // Status -1 to -4 map to specific messages. Any other value, or none (no HTTP
                    // answer or no JSON), shows unknown_error, so the error_try_again default is
                    // always replaced.
                    when (errorJson.optInt("status")) {
                        -1 -> {
                            alertDescription = getString(R.string.user_doenst_have_company)
                        }
                        -2 -> {
                            alertDescription = getString(R.string.fill_all_fields)
                        }
                        -3 -> {
                            alertDescription = getString(R.string.company_doesnt_have_sector)
                        }
                        -4 -> {
                            alertDescription = getString(R.string.rare_company_same_sector)
                        }
                        else -> {
                            alertDescription = getString(R.string.unknown_error)
                        }
                    }

                    // Appears on top of the still-open rating dialog.
                    showErrorAlert( getString(R.string.error), alertDescription)
                    Log.d("CompanyDetailActivity", "onError: $error")


                }
            })

    }

    /**
     * A single-button alert, used for both input problems and request failures.
     */
    fun showErrorAlert(title: String, message: String){
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Called on each non-null emission. It only ever sets groups to VISIBLE, so a later record
     * with a blank field leaves the earlier text in place.
     */
    private fun setContents(){

        val fileName: String?

        val path = application?.applicationContext?.filesDir?.absolutePath
        var bitmap: Bitmap? = null



        // The default logo is read from filesDir/company-logo.png. decodeFile returns null if the
        // file is missing, and setImageBitmap(null) then shows no image.
        fileName = "/company-logo.png"
        bitmap = BitmapFactory.decodeFile(path + fileName)

        if(!mSelectedCompany?.company?.logo.isNullOrBlank())
            // A non-blank logo name is looked up as a file directly under filesDir and replaces
            // the default.
            bitmap = BitmapFactory.decodeFile("$path/${mSelectedCompany?.company?.logo}")

        companyLogo?.setImageBitmap(bitmap)

        // Assumes the record and its company are present, unlike the fields below, which are
        // checked first.
        companyName?.text = mSelectedCompany!!.company!!.name

        if(!mSelectedCompany?.fullAddress().isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.address_group).visibility = View.VISIBLE
            companyAddress?.text = mSelectedCompany?.fullAddress()
        }


        //set company category and company sector
        if(mSelectedCompany?.category != null) {
            // The category name goes through Helper.removeDuplicates before it is shown; the name
            // itself must be non-null.
            val category = Helper.removeDuplicates(mSelectedCompany!!.category!!.name!!)

            categoryName?.text = category
            categoryName?.visibility = View.VISIBLE
        }




        // Needs both the subcategory and the sector, because the text joins the subcategory name
        // with the sector's subcategoryDesc.
        if(mSelectedCompany?.subcategory != null && mSelectedCompany?.companySector != null){

            companySubcategory?.text = Helper.concatSubcategoryDesc(mSelectedCompany!!.subcategory!!.name!! ,mSelectedCompany!!.companySector!!.subcategoryDesc!!)
            companySubcategory?.visibility = View.VISIBLE
        }



        if(!mSelectedCompany?.company?.description.isNullOrBlank()){
            companyDescription?.text = mSelectedCompany!!.company!!.description
            companyDescription?.visibility = View.VISIBLE
        }



        if(!mSelectedCompany?.company?.phoneNumber.isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.phone_group).visibility = View.VISIBLE
            companyPhone?.text = mSelectedCompany!!.company!!.phoneNumber
        }


        if(!mSelectedCompany?.company?.email.isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.mail_group).visibility = View.VISIBLE
            companyMail?.text = mSelectedCompany!!.company!!.email
        }


        if(!mSelectedCompany?.company?.website.isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.website_group).visibility = View.VISIBLE
            companyWebsite?.text = mSelectedCompany!!.company!!.website
        }



        if(!mSelectedCompany?.company?.audioTarif.isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.audio_tarif_group).visibility = View.VISIBLE
            // The tariff is shown as the raw value followed by a fixed suffix: audioTarif "5"
            // becomes "5$ за минуту аудио консультации".
            companyAudioTarif?.text = mSelectedCompany!!.company!!.audioTarif + "$ за минуту аудио консультации"
        }



        if(!mSelectedCompany?.company?.videoTarif.isNullOrBlank()){
            findViewById<RelativeLayout>(R.id.video_tarif_group).visibility = View.VISIBLE
            // Same pattern as the audio tariff, with the video suffix.
            companyVideoTarif?.text = mSelectedCompany!!.company!!.videoTarif + "$ за минуту видео консультации"
        }


        //set company rating


        if(mSelectedCompany!!.company!!.rating!! > 0f){
            // Reached only for a rating above 0, which must be non-null. A rating of 4.5 fills the
            // bar to 4.5 and shows "(4.5)"; a rating of 0 leaves both at their layout defaults.
            companyRating?.rating = mSelectedCompany!!.company!!.rating!!
            companyRatingNumber?.text = "(${mSelectedCompany?.company?.rating})"
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels a pending rate request, and any call-check subscriptions that Helper.canCall
        // added to the same container.
        if (!disposables.isDisposed)
            disposables.dispose()
    }

    /**
     * Passes the company owner's userId as a string, with false for audio. Sharing disposables
     * ties the check to this activity's lifetime.
     */
    fun makeAudioCall(view: View){

        if(Helper.mUserData != null){
             // mSelectedCompany must have loaded before this runs.
             Helper.canCall(mSelectedCompany!!.company!!.userId.toString(), false, this, disposables)
        } else {

            // Signed-out users get a sign-in prompt instead of a call.
            Helper.showErrorAlert(getString(R.string.info), getString(R.string.pls_sign_in), view.rootView.context)
        }
    }

    /**
     * Same as makeAudioCall but passes true to request a video call.
     */
    fun makeVideoCall(view: View){
        if(Helper.mUserData != null){
            Helper.canCall(mSelectedCompany!!.company!!.userId.toString(), true, this, disposables)
        } else {
            Helper.showErrorAlert(getString(R.string.info), getString(R.string.pls_sign_in), view.rootView.context)
        }

    }
}
