package tj.agroinform.distanceconsultation

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.ui.LoginActivity
import tj.agroinform.distanceconsultation.view.ui.PasswordRecoveryActivity
import tj.agroinform.distanceconsultation.view.ui.ProfileActivity
import tj.agroinform.distanceconsultation.view.ui.SignupActivity
import tj.agroinform.distanceconsultation.view.ui.TermsActivity
import tj.agroinform.server.Backend

class AccountTest : AppTest() {

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun str(id: Int) = app.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    private fun storedUser(): User? = AppDatabase.getDatabase(app)!!.userDao().let { dao -> var u: User? = null; thread { u = dao.getUser() }.join(); u }

    @Test
    fun signInFromTheMenuThenSignOut() {
        chooseLocale(syncDone = 1)
        val main = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val guestMenu = main.findViewById<Toolbar>(R.id.header_toolbar).menu
        waitUntil("menu") { guestMenu.size() > 0 }
        guestMenu.performIdentifierAction(R.id.action_sign_in, 0)
        val login = Robolectric.buildActivity(LoginActivity::class.java, main.next()).setup().get()

        login.edit(R.id.signin_password).setText("abc12")
        login.click(R.id.signin_btn)
        assertEquals(str(R.string.enter_valid_email), login.edit(R.id.signin_email).error)
        assertEquals(str(R.string.minimum_six_symbols), login.edit(R.id.signin_password).error)

        login.edit(R.id.signin_email).setText("client@consult.example")
        login.edit(R.id.signin_password).setText("wrong123")
        login.click(R.id.signin_btn)
        waitUntil("refusal") { login.shown(R.id.signin_errors) }
        assertEquals(str(R.string.incorrect_login_or_password), login.text(R.id.signin_errors))

        login.edit(R.id.signin_password).setText("client123")
        login.click(R.id.signin_btn)
        waitUntil("sign-in") { login.isFinishing && storedUser() != null }
        assertEquals(str(R.string.succesfully_signed_in), toast())
        assertEquals(1, storedUser()!!.user_id)

        val signedIn = Robolectric.buildActivity(AppActivity::class.java, login.next()).setup().get()
        val menu = signedIn.findViewById<Toolbar>(R.id.header_toolbar).menu
        waitUntil("the signed-in menu") { menu.findItem(R.id.action_logout)?.isVisible == true }
        assertFalse(menu.findItem(R.id.action_sign_in).isVisible)
        menu.performIdentifierAction(R.id.action_logout, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(str(R.string.are_you_sure_to_logout_from_app), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("sign-out") { signedIn.isFinishing }
        assertNull(storedUser())
        assertNull(Helper.mUserData)
        assertEquals(AppActivity::class.java.name, signedIn.next().component!!.className)
    }

    @Test
    fun registerShowsTheServersMessagesAndTheTerms() {
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val fields = listOf(R.id.signup_fullname, R.id.signup_email, R.id.signup_phone, R.id.signup_password)
        listOf("Al", "farmer@", "", "abc12").forEachIndexed { i, v -> signup.edit(fields[i]).setText(v) }
        signup.click(R.id.signup_btn)
        assertEquals(listOf(R.string.minimum_three_characters, R.string.enter_valid_email, R.string.enter_valid_phone, R.string.minimum_six_symbols).map(::str),
            fields.map { signup.edit(it).error?.toString() })

        listOf("New Farmer", "client@consult.example", "992901234567", "farmer1").forEachIndexed { i, v -> signup.edit(fields[i]).setText(v) }
        signup.click(R.id.signup_btn)
        waitUntil("the server's refusal") { signup.shown(R.id.signup_errors) }
        assertEquals("The email has already been taken.\n", signup.text(R.id.signup_errors))
        assertEquals(str(R.string.signup_failed_try_again), toast())

        signup.click(R.id.terms_conditions)
        Helper.mCurrentLanguageId = 4
        val terms = Robolectric.buildActivity(TermsActivity::class.java, signup.next()).setup().get()
        assertEquals("file:///android_asset/terms/terms_ky.html", shadowOf(terms.findViewById<WebView>(R.id.webviewElement)).lastLoadedUrl)
        assertTrue(app.assets.open("terms/terms_ky.html").use { it.read() } > 0)

        signup.edit(R.id.signup_email).setText("farmer@consult.example")
        signup.click(R.id.signup_btn)
        waitUntil("registration") { signup.isFinishing }
        assertEquals(str(R.string.signed_up), toast())
        assertEquals(LoginActivity::class.java.name, signup.next().component!!.className)
        assertEquals("+992 90 123-45-67", signIn("farmer@consult.example", "farmer1").phone)
    }

    @Test
    fun recoverThePasswordWithTheMailedCode() {
        val a = Robolectric.buildActivity(PasswordRecoveryActivity::class.java).setup().get()
        a.click(R.id.pass_recovery_send_confirmation_code)
        assertEquals(str(R.string.enter_valid_email), a.edit(R.id.pass_recovery_email).error)
        a.edit(R.id.pass_recovery_email).setText("nobody@consult.example")
        a.click(R.id.pass_recovery_send_confirmation_code)
        waitUntil("refusal") { a.shown(R.id.pass_recovery_errors) }
        assertEquals(str(R.string.email_not_found), a.text(R.id.pass_recovery_errors))

        a.edit(R.id.pass_recovery_email).setText("grain@consult.example")
        a.click(R.id.pass_recovery_send_confirmation_code)
        waitUntil("the code step") { a.shown(R.id.pass_recovery_btn) }
        assertFalse(a.shown(R.id.pass_recovery_send_confirmation_code) || a.edit(R.id.pass_recovery_email).isEnabled)
        a.click(R.id.pass_recovery_btn)
        assertEquals(str(R.string.enter_code_confirmation), a.text(R.id.pass_recovery_errors))
        a.edit(R.id.pass_recovery_confirmation_code).setText("1")
        a.edit(R.id.pass_recovery_password).setText("newgrain1")
        a.click(R.id.pass_recovery_btn)
        assertEquals(str(R.string.fill_right_confirmation_code), a.text(R.id.pass_recovery_errors))

        @Suppress("UNCHECKED_CAST")
        val users = Backend::class.java.getDeclaredField("users").apply { isAccessible = true }.get(server.backend) as List<Backend.User>
        a.edit(R.id.pass_recovery_confirmation_code).setText(users.first { it.email == "grain@consult.example" }.resetCode.toString())
        a.click(R.id.pass_recovery_btn)
        waitUntil("reset") { a.isFinishing }
        assertEquals(str(R.string.password_successfully_changed), toast())
        assertEquals(LoginActivity::class.java.name, a.next().component!!.className)
        assertEquals(4, signIn("grain@consult.example", "newgrain1").user_id)
    }

    @Test
    fun profileLoadsAndSaves() {
        chooseLocale(syncDone = 1)
        val token = signIn("seeds@consult.example", "seeds123").token
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil("details") { p.shown(R.id.profile_update_company) }
        assertEquals(listOf("Seed Owner", "seeds@consult.example", "+992 90 333-33-33"),
            listOf(R.id.signup_fullname, R.id.signup_email, R.id.signup_phone).map { p.text(it) })
        assertFalse(p.edit(R.id.signup_email).isEnabled)

        p.edit(R.id.signup_fullname).setText("Se")
        p.click(R.id.signup_btn)
        assertEquals(str(R.string.minimum_three_characters), p.edit(R.id.signup_fullname).error)
        p.edit(R.id.signup_fullname).setText("Seed Owner Two")
        p.edit(R.id.signup_password).setText("abc")
        p.click(R.id.signup_btn)
        waitUntil("the server's refusal") { p.shown(R.id.signup_errors) }
        assertEquals("The password must be at least 6 characters.\n", p.text(R.id.signup_errors))
        assertEquals(str(R.string.error_profile_update), toast())

        p.edit(R.id.signup_password).setText("")
        p.click(R.id.signup_btn)
        waitUntil("save") { p.isFinishing && storedUser()?.name == "Seed Owner Two" }
        assertEquals(str(R.string.profile_updated), toast())
        assertEquals(token, storedUser()!!.token)
        assertEquals(AppActivity::class.java.name, p.next().component!!.className)
    }

    @Test
    fun hashIsLowercaseHexSha256() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Helper.hash("abc"))
    }
}
