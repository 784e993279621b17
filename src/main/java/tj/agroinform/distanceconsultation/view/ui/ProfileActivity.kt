/*
 * Shows and edits the signed-in user's profile using the signup layout. onCreate hides the
 * signup-only parts, masks the phone field and locks the email field. On a single background
 * thread it reads the stored user, and if that user has a token it requests the user's details to
 * fill the form, the company and the config list. mToken holds that token with a "Bearer " prefix
 * and is then sent with the save request that submitForm builds. Every Rx subscription joins
 * disposables, which onDestroy disposes.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import tj.agroinform.distanceconsultation.AppActivity
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.AppConfig
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.model.UserDetailsResponse
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.UserRepository
import tj.agroinform.distanceconsultation.utils.Helper

class ProfileActivity : AppCompatActivity() {

    private lateinit var mUpdateProfile: Button
    private lateinit var mFullName: EditText
    private lateinit var mEmail: EditText
    private lateinit var mPhone: EditText
    private lateinit var mPassword: EditText
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrors: TextView
    private lateinit var mTitle: TextView
    /**
     * Set by fetchUser from UserRepository and null until then; if it stays null or has no token,
     * fillFields requests nothing.
     */
    private var mCurrentUser: User? = null
    private val disposables = CompositeDisposable()
    /**
     * mFetchedCompany and mConfig are set only by a successful details request in fillFields, and
     * the company button passes both to AddCompanyActivity.
     */
    private var mFetchedCompany: Company? = null
    /**
     * Stays empty until fillFields finds a stored token; it then holds "Bearer " plus that token,
     * e.g. token abc gives "Bearer abc", and authorizes both requests.
     */
    private var mToken: String = ""
    private var mConfig: List<AppConfig>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        mFullName = findViewById(R.id.signup_fullname)
        mEmail = findViewById(R.id.signup_email)
        mPhone = findViewById(R.id.signup_phone)
        mPassword = findViewById(R.id.signup_password)
        mUpdateProfile = findViewById(R.id.signup_btn)
        mProgressBar = findViewById(R.id.signup_progress_bar)
        mErrors = findViewById(R.id.signup_errors)
        mTitle = findViewById(R.id.profile_title)
        // The spinner shows from the start, and every outcome of fillFields hides it: success,
        // request error, or no token.
        val loading = findViewById<ProgressBar>(R.id.profile_loading)
        loading.visibility = View.VISIBLE

        // Helper.phoneMask is parsed into digit slots; the terminated mask accepts no input past
        // the last slot, and the watcher formats mPhone as the user types.
        val parser = UnderscoreDigitSlotsParser()
        val slots = parser.parseSlots(Helper.phoneMask)
        val formatWatcher = MaskFormatWatcher(
            MaskImpl.createTerminated(slots)
        )
        formatWatcher.installOn(mPhone)

        // Email is shown but can't be edited, so submitForm sends back the address the details
        // request loaded.
        mEmail.isEnabled = false
        mTitle.text = getString(R.string.user_profile)
        mTitle.visibility = View.VISIBLE

        val tos = findViewById<LinearLayout>(R.id.agreement_block)
        tos.visibility = View.GONE

        val login = findViewById<TextView>(R.id.signup_link_login)
        login.visibility = View.GONE

        mUpdateProfile.text = getString(R.string.save)

        // fillFields reads mCurrentUser, so fetchUser must run first; the single-thread executor
        // runs both in that order off the main thread, and shutdown only refuses new tasks,
        // letting this one finish.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            fetchUser()
            fillFields()
        }
        executor.shutdown()

        mUpdateProfile.setOnClickListener {
            submitForm()
        }

        val addCompanyBtn = findViewById<Button>(R.id.profile_update_company)

        addCompanyBtn.setOnClickListener {
            val intent = Intent(this, AddCompanyActivity::class.java)
            intent.putExtra("selected_company", mFetchedCompany as Serializable?)
            // Each config entry becomes an intent extra keyed by its param, next to the fetched
            // company, which may be null.
            for (config in mConfig!!) {
                intent.putExtra(config.param, config.value)
            }
            startActivity(intent)
        }
    }

    /**
     * Validates the form, then sends the edited fields with mToken; the button stays disabled and
     * the progress bar visible until onSignupSuccess or onSignupFailed runs.
     */
    private fun submitForm() {
        if (!validate()) {
            onSignupFailed()
            return
        }

        mUpdateProfile.isEnabled = false
        mErrors.visibility = View.GONE
        mProgressBar.visibility = View.VISIBLE

        val name = mFullName.text.toString()
        val email = mEmail.text.toString()
        val phone = mPhone.text.toString()
        val password = mPassword.text.toString()

        // Only name, email, password and phone are filled; the other five User fields go out as
        // null.
        val user = User(name, email, password, phone, null, null, null, null, null)

        val api = App.getRetrofit().create(Api::class.java)
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // both callbacks may change views.
        api.updateUserProfile(user, mToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object:SingleObserver<UserDetailsResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(userResponse: UserDetailsResponse) {
                    val userData = Helper.mUserData
                    // The stored token goes into the sixth User field.
                    val token = userData?.token

                    val context = applicationContext
                    val userRepo = UserRepository(context)
                    // The local user is rewritten from the server's answer (name, email, phone,
                    // id, access token) plus the token read above, with the password stored as
                    // null.
                    userRepo.batchInsert(User(userResponse.name, userResponse.email, null, userResponse.phonenumber, null, token, null, userResponse.id, userResponse.access_token), true)

                    Log.d("ProfileActivity", "onSuccess: $userResponse")
                    onSignupSuccess()
                    finish()

                    val intent = Intent(application, AppActivity::class.java)
                    startActivity(intent)
                }

                override fun onError(e: Throwable) {
                    // An HTTP error body is expected to be JSON with a "message" array; its
                    // entries are joined one per line, so ["a","b"] shows as "a\nb\n". Any other
                    // failure shows no lines, only the failure toast.
                    val errorBody = (e as? HttpException)?.response()?.errorBody()
                    val error = errorBody?.string()

                    Log.d("ProfileActivity", "onError: $error")

                    var errorMsg = ""
                    try {
                        // A null body, a body that isn't JSON, or one without a "message" array
                        // each throw JSONException, which the empty catch swallows.
                        val er = JSONObject(error ?: "")
                        for (i in 0 until er.getJSONArray("message").length()) {
                            errorMsg += "${er.getJSONArray("message").get(i).toString()}\n"
                        }
                    } catch (ex: JSONException) {
                    }
                    mErrors.text = errorMsg
                    mErrors.visibility = View.VISIBLE
                    onSignupFailed()
                }
            })
    }

    /**
     * Checks every field before returning, so each invalid field gets its own error and valid ones
     * have old errors cleared; the password is not checked.
     */
    private fun validate(): Boolean {
        var valid = true

        val name = mFullName.text.toString()
        val email = mEmail.text.toString()
        val phone = mPhone.text.toString()

        // The name needs at least three characters: "Al" fails and "Ali" passes. Email and phone
        // only need to be non-empty.
        if (name.isEmpty() || name.length < 3) {
            mFullName.error = getString(R.string.minimum_three_characters)
            valid = false
        } else {
            mFullName.error = null
        }

        if (email.isEmpty()) {
            mEmail.error = getString(R.string.enter_valid_email)
            valid = false
        } else {
            mEmail.error = null
        }

        if (phone.isEmpty()) {
            mPhone.error = getString(R.string.enter_valid_phone)
            valid = false
        } else {
            mPhone.error = null
        }

        return valid
    }

    /**
     * Called on the executor thread. The request callbacks arrive on the main thread, and the
     * branch with no token posts to it with runOnUiThread, because views may only be changed
     * there.
     */
    private fun fillFields() {
        // Without a stored token no details are requested, the spinner hides and the form stays
        // empty.
        if(mCurrentUser?.token != null) {
            mToken = "Bearer " + mCurrentUser?.token.toString()
            val api = App.getRetrofit().create(Api::class.java)
            api.userDetails(mToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<UserDetailsResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(user: UserDetailsResponse) {
                        mFullName.setText(user.name)
                        mEmail.setText(user.email)
                        mPhone.setText(user.phonenumber)
                        // The company button shows only after details load, because its click
                        // handler reads mConfig from this response.
                        val addCompanyBtn = findViewById<Button>(R.id.profile_update_company)
                        addCompanyBtn.visibility = View.VISIBLE
                        mFetchedCompany = user.company
                        mConfig = user.config
                        val loading = findViewById<ProgressBar>(R.id.profile_loading)
                        loading.visibility = View.GONE
                    }

                    override fun onError(e: Throwable) {
                        Log.d("ProfileActivity", "onError: " + e.toString())
                        val loading = findViewById<ProgressBar>(R.id.profile_loading)
                        loading.visibility = View.GONE
                    }
                })
        } else {
            runOnUiThread { findViewById<ProgressBar>(R.id.profile_loading).visibility = View.GONE }
        }
    }

    /**
     * Reads the stored user through UserRepository on the calling thread; onCreate calls it on the
     * executor thread before fillFields.
     */
    private fun fetchUser() {
        val userRepository = UserRepository(this)
        mCurrentUser = userRepository.user
    }

    /**
     * Like onSignupFailed, it hides the progress bar and enables the button again after submitForm
     * disabled it.
     */
    private fun onSignupSuccess() {
        Toast.makeText(
            this,
            getString(R.string.profile_updated),
            Toast.LENGTH_LONG
        ).show()
        mProgressBar.visibility = View.GONE
        mUpdateProfile.isEnabled = true
    }

    /**
     * Also runs when validation fails, before any request is made.
     */
    private fun onSignupFailed() {
        Toast.makeText(this, getString(R.string.error_profile_update), Toast.LENGTH_LONG).show()
        mProgressBar.visibility = View.GONE
        mUpdateProfile.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any pending request, so no callback reaches the views of a destroyed
        // activity.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }
}
