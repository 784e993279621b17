/*
 * Registers a new account: onCreate binds the form, masks the phone field and wires the links, and
 * the sign-up button calls signup. signup checks the fields with validate, builds a User with a
 * hash over name, email and password, and sends it through storeUser as an RxJava Single. Success
 * shows a toast, closes this screen and opens LoginActivity. Failure re-enables the button and,
 * for HTTP errors, lists the server's messages. onDestroy disposes every subscription held in
 * disposables.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.model.UserSignUpResponse
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.utils.Helper

class SignupActivity : AppCompatActivity() {

    private lateinit var mFullName: EditText
    private lateinit var mEmail: EditText
    private lateinit var mPhone: EditText
    private lateinit var mPassword: EditText
    private lateinit var mSignupBtn: Button
    private lateinit var mShowLogin: TextView
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrors: TextView
    private lateinit var mImage: ImageView

    /**
     * Holds each storeUser subscription so that onDestroy can cancel a request that is still
     * running.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)


        mFullName = findViewById(R.id.signup_fullname)
        mEmail = findViewById(R.id.signup_email)
        mPhone = findViewById(R.id.signup_phone)
        mPassword = findViewById(R.id.signup_password)
        mSignupBtn = findViewById(R.id.signup_btn)
        mShowLogin = findViewById(R.id.signup_link_login)
        mProgressBar = findViewById(R.id.signup_progress_bar)
        mErrors = findViewById(R.id.signup_errors)
        mImage = findViewById(R.id.signup_img)


        mImage.visibility = View.VISIBLE

        // The pattern from Helper.phoneMask is parsed into digit slots, and createTerminated stops
        // input past the last slot. mPhone therefore holds the masked text that signup reads.
        val format = Helper.phoneMask
        val slots = UnderscoreDigitSlotsParser().parseSlots(format)
        val watcher = MaskFormatWatcher(
            MaskImpl.createTerminated(slots)
        )
        watcher.installOn(mPhone)



        mSignupBtn.setOnClickListener {
            signup()
        }

        mShowLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.terms_conditions).setOnClickListener {
            val intent = Intent(this, TermsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Invalid input stops here, before any request, with validate having marked the bad fields.
     * Otherwise the button stays disabled until onSignupSuccess or onSignupFailed runs, so one
     * form sends one request at a time.
     */
    private fun signup() {
        if (!validate()) {
            onSignupFailed()
            return
        }

        mSignupBtn.isEnabled = false
        mErrors.visibility = View.GONE
        mProgressBar.visibility = View.VISIBLE

        val fullName = mFullName.text.toString()
        val email = mEmail.text.toString()
        val phone = mPhone.text.toString()
        val password = mPassword.text.toString()

        // Joins name, email and password with "_" and "." separators plus a fixed suffix. Changing
        // the order, a separator or the suffix changes the hash sent in User.
        val etalon = fullName + "_" + email + "." + password + "SIGNUP_SALT_PLACEHOLDER"

        val hash = Helper.hash(etalon)

        // The four trailing nulls fill User constructor parameters that registration leaves unset.
        val user = User(fullName, email, password, phone, hash, null, null, null, null)

        val retrofit = App.retrofit
        val api = retrofit.create(Api::class.java)
        val single = api.storeUser(user)

        // The request runs on the io scheduler and the callbacks on the main thread, because they
        // touch views and start activities.
        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<UserSignUpResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(user: UserSignUpResponse) {
                    Log.d(TAG, "onSuccess: ${user.toString()}")

                    onSignupSuccess()

                    // The Intent uses application, because inside this anonymous observer "this"
                    // is the observer and not the activity.
                    finish()
                    val intent = Intent(application, LoginActivity::class.java)
                    startActivity(intent)
                }

                override fun onError(e: Throwable) {
                    // Errors without an HTTP response (e.g. no network) carry no server messages
                    if (e !is HttpException) {
                        onSignupFailed()
                        return
                    }
                    // errorBody may be null, which leaves errorMessage null; the parse below then
                    // reads it as an empty string.
                    val error = e.response()?.errorBody()
                    val errorMessage = error?.string()

                    Log.d(TAG, "onError: $errorMessage")

                    // A body that is empty, not JSON or without a "message" array shows no lines
                    var errorsText = "";
                    try {
                        val jsonErrors = JSONObject(errorMessage ?: "")
                        // A body of {"message":["a","b"]} builds "a\nb\n".
                        for (i in 0 until jsonErrors.getJSONArray("message").length()) {
                            errorsText += jsonErrors.getJSONArray("message")[i].toString() + "\n"
                        }
                    } catch (ex: JSONException) {
                    }

                    // The error view is shown even when the text is blank. onSignupFailed then
                    // adds the generic toast.
                    mErrors.text = errorsText
                    mErrors.visibility = View.VISIBLE
                    onSignupFailed()
                }
            })
    }

    /**
     * Checks every field instead of stopping at the first failure, so all bad fields are marked at
     * once and fixed ones are cleared. For example, a name of "Al" fails and "Ali" passes; the
     * password needs at least 6 characters.
     */
    private fun validate(): Boolean {
        var valid = true

        val fullName = mFullName.text.toString()
        val email = mEmail.text.toString()
        val phone = mPhone.text.toString()
        val password = mPassword.text.toString()

        if (fullName.isEmpty() || fullName.length < 3) {
            mFullName.error = getString(R.string.minimum_three_characters)
            valid = false
        } else {
            mFullName.error = null
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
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

        if (password.isEmpty() || password.length < 6) {
            mPassword.error = getString(R.string.minimum_six_symbols)
            valid = false
        } else {
            mPassword.error = null
        }

        return valid
    }

    private fun onSignupSuccess() {
        Toast.makeText(this, getString(R.string.signed_up), Toast.LENGTH_LONG).show()
        mProgressBar.visibility = View.GONE
        mSignupBtn.isEnabled = true
    }

    /**
     * Also called for invalid input, when the progress bar was never shown, so hiding it there
     * changes nothing.
     */
    private fun onSignupFailed() {
        Toast.makeText(this, getString(R.string.signup_failed_try_again), Toast.LENGTH_LONG).show()
        mProgressBar.visibility = View.GONE
        mSignupBtn.isEnabled = true
    }

    /**
     * Cancels any pending request so that its callbacks do not run against this destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    companion object {
        private const val TAG = "SignupActivity"
    }

}
