/*
 * Runs a two-step password reset against the server. The first button checks the email, sends it
 * with a salted hash to recoverySendConfirmation and, on success, locks the email field and
 * reveals the code field, the new-password field and the second button. The second button parses
 * the typed code, hashes code, email and password together and sends them to resetPassword;
 * success shows a toast and opens the login screen. Both requests run on the io scheduler, report
 * on the main thread and add their Disposable to one shared CompositeDisposable that onDestroy
 * disposes, while every failure path ends in onResetPasswordError.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.ResetPasswordConfirmationResponse
import tj.agroinform.distanceconsultation.model.ResetPasswordResponse
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.utils.Helper

class PasswordRecoveryActivity : AppCompatActivity() {
    /**
     * Holds the subscriptions of both steps so onDestroy can cancel whichever request is still
     * pending; both SingleObservers add to it in onSubscribe.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set only in onSubmitCodePassword from the code field, where 0 stands for empty-after-parse
     * or unparseable input and is rejected before any request.
     */
    private var confirmationCode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery)

        // Each click hides the soft keyboard first and then starts its step; in this code only
        // step one's onSuccess makes the second button VISIBLE.
        val submitEmail = findViewById<Button>(R.id.pass_recovery_send_confirmation_code)
        submitEmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideKeyboard()
                sendConfirmationCode()
            }
        })

        val submitRecoveryBtn = findViewById<Button>(R.id.pass_recovery_btn)
        submitRecoveryBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideKeyboard()
                onSubmitCodePassword()
            }
        })
    }

    /**
     * Step one: validates the email, then requests a confirmation code and, depending on the
     * reply, either unlocks step two or shows the server's error.
     */
    private fun sendConfirmationCode() {

        val btn = findViewById<Button>(R.id.pass_recovery_send_confirmation_code)
        // Disabled before the request so repeated taps cannot start a second one; onSuccess or
        // onResetPasswordError enables it again.
        btn.isEnabled = false
        val errors = findViewById<TextView>(R.id.pass_recovery_errors)
        errors.visibility = TextView.GONE
        val progressBar = findViewById<ProgressBar>(R.id.pass_recovery_progress_bar)
        progressBar.visibility = ProgressBar.VISIBLE

        // An empty email stops here with an inline field error; onResetPasswordError must run
        // because the button was already disabled and the spinner shown above.
        if ((findViewById<EditText>(R.id.pass_recovery_email).text!!.isEmpty())) {
            findViewById<EditText>(R.id.pass_recovery_email).error = this.getString(R.string.enter_valid_email)
            onResetPasswordError()
            return
        } else {
            findViewById<EditText>(R.id.pass_recovery_email).error=null
        }

        // The hash input is the email text followed by a dot and a constant suffix, so the same
        // email always yields the same hash.
        val hash = Helper.hash("${findViewById<EditText>(R.id.pass_recovery_email).text}.HASH_SALT_PLACEHOLDER")
        val user = User(email = "${findViewById<EditText>(R.id.pass_recovery_email).text}", hash = hash)

        App.retrofit.create(Api::class.java).recoverySendConfirmation(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ResetPasswordConfirmationResponse> {
                    // Locking the email field keeps step two using the same email the code was
                    // requested for; the send button is re-enabled but hidden.
                    override fun onSuccess(apiResponseReset: ResetPasswordConfirmationResponse) {
                        findViewById<ProgressBar>(R.id.pass_recovery_progress_bar).visibility = ProgressBar.GONE
                        findViewById<Button>(R.id.pass_recovery_send_confirmation_code).isEnabled = true
                        findViewById<Button>(R.id.pass_recovery_send_confirmation_code).visibility = Button.GONE
                        findViewById<EditText>(R.id.pass_recovery_email).isEnabled = false
                        findViewById<EditText>(R.id.pass_recovery_confirmation_code).visibility = EditText.VISIBLE
                        findViewById<EditText>(R.id.pass_recovery_password).visibility = EditText.VISIBLE
                        findViewById<Button>(R.id.pass_recovery_btn).visibility = Button.VISIBLE
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        // Failures without an HTTP response (e.g. no connection) carry no error body
                        if (e !is HttpException) {
                            findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.error_try_again)
                            findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
                            onResetPasswordError()
                            return
                        }
                        // ResponseBody.string() consumes the body, so it is read once into
                        // errorText and reused for logging and parsing.
                        val errorText:String? = e.response()?.errorBody()?.string()
                        Log.d("PasswordRecoveryActivit", "onError: $errorText")
                        // An empty or non-JSON body has no code and gets the generic error
                        val res = try { JSONObject(errorText ?: "") } catch (ex: JSONException) { JSONObject() }
                        // Server error codes: 1 - validation errors, 2 - email not found, 4 - wrong hash
                        when (res.optInt("code")) {
                            // Code 2 exists only in this step; step two's handler has no branch
                            // for it and would show the generic message.
                            2 -> {
                                findViewById<TextView>(R.id.pass_recovery_errors).text = this@PasswordRecoveryActivity.getString(R.string.email_not_found)
                            }
                            // The body's message array is joined one entry per line, e.g. ["Email
                            // is invalid","Too long"] becomes "Email is invalid\nToo long\n".
                            1 -> {
                                var errors = ""
                                for (i in 0 until res.getJSONArray("message").length())
                                    errors += "${res.getJSONArray("message")[i]}\n"
                                findViewById<TextView>(R.id.pass_recovery_errors).text = errors
                            }
                            4->{
                                findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.wrong_hash)
                            }
                            else->{
                                findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.error_try_again)
                            }
                        }
                        // Every HTTP error branch ends by showing the error view and restoring the
                        // spinner and buttons.
                        findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
                        onResetPasswordError()
                    }
                })
    }

    /**
     * Step two: validates the typed code, then sends email, new password, code and hash to
     * resetPassword.
     */
    private fun onSubmitCodePassword() {

        // An empty code is reported both inline on the field and in the shared error view; nothing
        // has been disabled yet, so there is nothing to restore.
        if (findViewById<EditText>(R.id.pass_recovery_confirmation_code).text!!.isEmpty()){
            findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
            findViewById<EditText>(R.id.pass_recovery_confirmation_code).error = this.getString(R.string.enter_code_confirmation)
            findViewById<TextView>(R.id.pass_recovery_errors).text = this.getString(R.string.enter_code_confirmation)
            return
        }

        // The code is mailed, not sent here: the server checks the one typed.
        confirmationCode = findViewById<EditText>(R.id.pass_recovery_confirmation_code).text.toString().toIntOrNull() ?: 0
        // toIntOrNull returns null for non-digits or values beyond Int range, so "12ab" or
        // "99999999999" both become 0 and land here, as does a typed "0".
        if(confirmationCode == 0) {
            findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
            findViewById<TextView>(R.id.pass_recovery_errors).text = this.getString(R.string.fill_right_confirmation_code)
            findViewById<EditText>(R.id.pass_recovery_confirmation_code).error = this.getString(R.string.fill_right_confirmation_code)
            Log.d("PasswordRecoveryActivit", "onSubmitCodePassword: foo bar")
            return
        }else{
            findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.GONE
            findViewById<EditText>(R.id.pass_recovery_confirmation_code).error = null
        }

        // Disabled only after validation passes, so the early returns above leave the button
        // usable.
        findViewById<Button>(R.id.pass_recovery_btn).isEnabled = false

        findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.GONE
        findViewById<ProgressBar>(R.id.pass_recovery_progress_bar).visibility = ProgressBar.VISIBLE

        val hash = Helper.hash("$confirmationCode-${findViewById<EditText>(R.id.pass_recovery_email).text}${findViewById<EditText>(R.id.pass_recovery_password).text}HASH_SALT_PLACEHOLDER")
        // The request carries the plain password next to the hash and the parsed numeric code; the
        // password field is taken as typed.
        val user = User(
                email = "${findViewById<EditText>(R.id.pass_recovery_email).text}",
                password = "${findViewById<EditText>(R.id.pass_recovery_password).text}",
                hash = hash,
                confirmation_code = confirmationCode
        )

        App.retrofit.create(Api::class.java).resetPassword(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ResetPasswordResponse> {
                    // finish() closes this screen so Back from the login screen does not return
                    // here; startActivity still works because the activity stays valid until
                    // destroyed.
                    override fun onSuccess(resetPasswordResponse: ResetPasswordResponse) {
                        Log.d("PasswordRecoveryActivit", "onSuccess: ${resetPasswordResponse.toString()}")
                        Toast.makeText(this@PasswordRecoveryActivity, this@PasswordRecoveryActivity.getString(R.string.password_successfully_changed), Toast.LENGTH_LONG).show()
                        finish()
                        val intent = Intent(this@PasswordRecoveryActivity, LoginActivity::class.java)
                        startActivity(intent)
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    // Same handling as step one's onError, with the same non-HTTP and
                    // unparseable-body fallbacks.
                    override fun onError(e: Throwable) {
                        // Failures without an HTTP response (e.g. no connection) carry no error body
                        if (e !is HttpException) {
                            findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.error_try_again)
                            findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
                            onResetPasswordError()
                            return
                        }
                        val errorText:String? = e.response()?.errorBody()?.string()
                        Log.d("PasswordRecoveryActivit", "onError: $errorText")
                        // An empty or non-JSON body has no code and gets the generic error
                        val res = try { JSONObject(errorText ?: "") } catch (ex: JSONException) { JSONObject() }
                        // Server error codes: 1 - validation errors, 4 - wrong hash
                        when (res.optInt("code")) {
                            // Validation messages are joined one per line, the same as in step
                            // one.
                            1 -> {
                                var errors = ""
                                for (i in 0 until res.getJSONArray("message").length())
                                    errors += "${res.getJSONArray("message")[i]}\n"
                                findViewById<TextView>(R.id.pass_recovery_errors).text = errors
                            }
                            4->{
                                findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.wrong_hash)
                            }
                            else->{
                                findViewById<TextView>(R.id.pass_recovery_errors).text=this@PasswordRecoveryActivity.getString(R.string.error_try_again)
                            }
                        }
                        findViewById<TextView>(R.id.pass_recovery_errors).visibility = TextView.VISIBLE
                        onResetPasswordError()
                    }
                })
    }

    /**
     * Shared cleanup for every failure path: hides the spinner and enables both buttons, including
     * one that is currently hidden.
     */
    private fun onResetPasswordError() {
        findViewById<ProgressBar>(R.id.pass_recovery_progress_bar).visibility = ProgressBar.GONE
        findViewById<Button>(R.id.pass_recovery_send_confirmation_code).isEnabled = true
        findViewById<Button>(R.id.pass_recovery_btn).isEnabled = true
    }

    /**
     * currentFocus is null when no view has focus, and then nothing is hidden;
     * hideSoftInputFromWindow needs the window token of a focused view.
     */
    private fun hideKeyboard() {
        val view: View? = this.currentFocus
        if (view != null) {
            val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Disposing cancels pending requests so their callbacks never touch the views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed)
            disposables.dispose()
    }

}
