/*
 * Login screen that checks the email and password fields locally, sends them to the server through
 * Retrofit and RxJava, and on success saves the returned user and opens AppActivity. signIn runs
 * validate first, then starts the request on the io scheduler and receives the result on the main
 * thread. The sign-in button stays disabled while a request is pending, and onSigninSuccess or
 * onSigninFailed re-enables it. The subscription is kept in a CompositeDisposable that onDestroy
 * disposes.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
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

import tj.agroinform.distanceconsultation.AppActivity
import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.model.UserLoginResponse
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.repository.UserRepository

class LoginActivity : AppCompatActivity() {

    private lateinit var mSigninBtn: Button
    private lateinit var mEmail: EditText
    private lateinit var mPassword: EditText
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrors: TextView
    private lateinit var mForgotPass: TextView
    /**
     * Holds the pending login subscription so onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mEmail = findViewById(R.id.signin_email)
        mPassword = findViewById(R.id.signin_password)
        mSigninBtn = findViewById(R.id.signin_btn)
        mProgressBar = findViewById(R.id.signin_progress_bar)
        mErrors = findViewById(R.id.signin_errors)
        mForgotPass = findViewById(R.id.signin_password_recovery)

        mEmail.clearFocus()


        mSigninBtn.setOnClickListener {
            signIn()
        }
        mForgotPass.setOnClickListener {
            val intent = Intent(this, PasswordRecoveryActivity::class.java)
            startActivity(intent)
        }
    }

    private fun signIn() {
        // validate has already set the field errors; onSigninFailed only hides the progress bar
        // and re-enables the button.
        if (!validate()) {
            onSigninFailed()
            return
        }
        // Disabling the button blocks a second request while one is pending; both outcome handlers
        // turn it back on.
        mSigninBtn.isEnabled = false
        mErrors.visibility = View.GONE
        mProgressBar.visibility = View.VISIBLE

        val email = mEmail.text.toString()
        val password = mPassword.text.toString()
        // Only email and password are filled for the request; every other field is null.
        val user = User(null, email, password, null, null, null, null, null, null)
        // The request runs on the io scheduler and the callbacks run on the main thread, because
        // they update views.
        App.retrofit.create(Api::class.java).loginUser(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<UserLoginResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(userResponse: UserLoginResponse) {
                        // The stored user is built from the response fields, and its password slot
                        // is null, so the password typed in is not kept.
                        val user = User(userResponse.name, userResponse.email, null, userResponse.phone,
                                null, userResponse.token, null, userResponse.user_id, userResponse.access_token)
                        onSigninSuccess(user)
                    }

                    override fun onError(e: Throwable) {
                        Log.d("LoginActivity", "onError: $e.message")
                        // Every failure, including a network error, is shown as an incorrect login
                        // or password.
                        mErrors.text = getString(R.string.incorrect_login_or_password)
                        mErrors.visibility = View.VISIBLE
                        onSigninFailed()
                    }
                })
    }

    /**
     * Both fields are checked before returning, so both errors can show at once; for example, an
     * empty email and the password "abc" mark both fields and return false.
     */
    private fun validate(): Boolean {
        var valid = true

        val email = mEmail.text.toString()
        val password = mPassword.text.toString()

        if (email.isEmpty()) {
            mEmail.error = getString(R.string.enter_valid_email)
            valid = false
        } else {
            mEmail.error = null
        }

        // The length rule fails a 5-character password and passes a 6-character one.
        if (password.isEmpty() || password.length < 6) {
            mPassword.error = getString(R.string.minimum_six_symbols)
            valid = false
        } else {
            mPassword.error = null
        }
        return valid
    }

    private fun onSigninSuccess(user: User) {
        val usrepo = UserRepository(this)
        usrepo.batchInsert(user,true)
        Toast.makeText(this, getString(R.string.succesfully_signed_in), Toast.LENGTH_LONG).show()
        mProgressBar.visibility = View.GONE
        mSigninBtn.isEnabled = true
        // Calling finish removes the login screen from the back stack, so pressing back in
        // AppActivity does not return here.
        finish()
        startActivity(Intent(this, AppActivity::class.java))
    }

    private fun onSigninFailed() {
        mProgressBar.visibility = View.GONE
        mSigninBtn.isEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing a pending request stops its callbacks from touching the views of a destroyed
        // activity.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }
}
