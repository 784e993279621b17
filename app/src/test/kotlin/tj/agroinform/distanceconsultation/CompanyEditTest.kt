/*
 * Drives the company form end to end against the test backend. It signs in, opens the form from
 * the list's add button, checks the validation messages, fills two category rows, rates and a
 * logo, and submits. It then reopens the form from the profile to check the saved values, adds a
 * third row and renames the company. Every step is checked both on screen and in the backend's
 * stored copy. A submit through a failing proxy must leave the form open, and the UpdateCompany
 * screen is filled on its own. The helpers wait for each spinner to load before picking, because
 * the lists arrive after the screen is set up.
 */
package tj.agroinform.distanceconsultation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.view.ui.AddCompanyActivity
import tj.agroinform.distanceconsultation.view.ui.ProfileActivity
import tj.agroinform.distanceconsultation.view.ui.UpdateCompany

class CompanyEditTest : AppTest() {

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun str(id: Int) = app.getString(id)
    /**
     * Trims both sides before comparing, then asserts an index above 0, so a missing item (-1) or
     * the prompt at position 0 fails with the item's text as the message.
     */
    private fun Spinner.pick(item: String) = setSelection(items().indexOfFirst { it.trim() == item }.also { assertTrue(item, it > 0) })
    private fun Spinner.picked() = items()[selectedItemPosition].trim()

    /** The form as the profile screen opens it, with the company (if any) and the server's config values. */
    private fun openCompanyForm(): AddCompanyActivity {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The update-company button turns visible only once the profile has loaded, and clicking
        // it earlier would start nothing.
        waitUntil("profile") { profile.findViewById<View>(R.id.profile_update_company).visibility == View.VISIBLE }
        profile.click(R.id.profile_update_company)
        // Builds the form from the very intent the profile started, so it gets the same extras the
        // app passes.
        val form = Robolectric.buildActivity(AddCompanyActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        // A list of size 1 holds only the prompt, so a size above 1 means the sectors have
        // arrived.
        waitUntil("the form's lists") { form.findViewById<Spinner>(R.id.sector_list).items().size > 1 }
        return form
    }

    /** Category spinner, subcategory spinner and description of the form's category row [i]. */
    private fun Activity.row(i: Int) = (findViewById<LinearLayout>(R.id.category_subcategory_group).getChildAt(i + 1) as LinearLayout)
        .let { Triple(it.getChildAt(1) as Spinner, it.getChildAt(3) as Spinner, (it.getChildAt(4) as TextInputLayout).editText!!) }

    /** Picks [category] and then [subcategory] in row [i], each once its list has loaded. */
    private fun Activity.fillRow(i: Int, category: String, subcategory: String) {
        // A row's category list loads on its own; picking from the bare prompt would fail the
        // index check in pick.
        waitUntil("categories") { row(i).first.items().size > 1 }
        val (categories, subcategories) = row(i)
        categories.pick(category)
        // Subcategories load only after a category is picked, so this waits for the wanted name
        // itself rather than any size.
        waitUntil("subcategories") { subcategory in subcategories.items() }
        subcategories.pick(subcategory)
        waitUntil { true }
    }

    /** Category, subcategory and description of each of the rows the form shows, once their saved values have loaded. */
    private fun Activity.rows(count: Int): List<List<String>> {
        // Saved rows restore in two steps, category and then subcategory, so a selected
        // subcategory past the prompt marks a fully restored row.
        waitUntil("the saved category rows") { (0 until count).all { row(it).second.selectedItemPosition > 0 } }
        return (0 until count).map { row(it).let { (c, s, d) -> listOf(c.picked(), s.picked(), d.text.toString()) } }
    }

    /** The user's company as the backend stored it. */
    private fun storedCompany(token: String?) = (server.backend.api("GET", "user", "", "Bearer $token").second as JsonObject).getAsJsonObject("company")

    /** The company's rows as the backend stored them: category, subcategory and description ids and texts. */
    private fun storedRows(token: String?) = storedCompany(token).getAsJsonArray("sector_category").map { it as JsonObject }
        .map { r -> listOf("category_id", "subcategory_id", "subcategory_desc").map { r[it]?.takeUnless { it.isJsonNull }?.asString } }

    /**
     * Both the add and the edit runs share one signed-in user, so the edit part depends on the
     * company the add part stored.
     */
    @Test
    fun addACompanyThenEditIt() {
        val user = signIn("client@consult.example", "client123")
        val main = syncedApp()
        main.click(R.id.add_company_fab)
        // Peeks without taking the intent, so the next line can still consume it with
        // nextStartedActivity.
        waitUntil("the form from the list's add button") { shadowOf(main).peekNextStartedActivity()?.component?.className == AddCompanyActivity::class.java.name }
        val add = Robolectric.buildActivity(AddCompanyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil("the form's lists") { add.findViewById<Spinner>(R.id.sector_list).items().size > 1 }
        assertEquals(str(R.string.add_new_company), add.text(R.id.add_company_title))
        add.click(R.id.add_company_submit_btn)
        // Submitting the empty form sets an error on each of the three text fields, in field
        // order.
        assertEquals(listOf(R.string.minimum_three_characters, R.string.enter_valid_phone, R.string.enter_valid_email).map(::str),
            listOf(R.id.add_company_name, R.id.add_company_phone, R.id.add_company_email).map { add.edit(it).error?.toString() })
        // The summary lists each missing selection on its own line, and a newline follows even the
        // last one.
        assertEquals(listOf(R.string.select_country, R.string.select_sector, R.string.select_category, R.string.select_subcategory,
            R.string.pls_select_terms).joinToString("") { str(it) + "\n" }, add.text(R.id.add_company_errors))

        add.edit(R.id.add_company_name).setText("Green Farm")
        add.edit(R.id.add_company_phone).setText("992907777777")
        add.edit(R.id.add_company_email).setText("green@consult.example")
        add.findViewById<Spinner>(R.id.list_of_countries).pick("Таджикистан")
        add.findViewById<Spinner>(R.id.sector_list).pick("Покупатели")
        add.fillRow(0, "Зерно", "Пшеница")
        add.row(0).third.setText("Winter wheat")
        // Adds a second category row under the first, with its own spinners and description.
        add.click(R.id.add_sector_category)
        assertEquals(4, add.findViewById<LinearLayout>(R.id.category_subcategory_group).childCount)
        add.fillRow(1, "Фрукты", "Яблоки")

        // The per-minute and second rate fields are worked out from the daily rate as it is typed.
        // Formatting with "%.4f" keeps the decimal separator the same as the app's in the current
        // locale.
        add.edit(R.id.dnevnaya_stavka).setText("960")
        assertEquals(listOf("%.4f".format(2.0), "%.4f".format(0.13)), listOf(add.text(R.id.minute_stavka), add.text(R.id.dc_stavka)))

        // The logo button opens a chooser whose wrapped intent asks for any image type.
        add.click(R.id.add_company_select_logo_btn)
        val chooser = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val png = File(app.cacheDir, "picked.png")
        // Writes a real 4×4 PNG so the form can decode the returned uri into its preview.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.add_company_selected_company_logo).visibility)

        // Only the terms checkbox is still missing at this point; row 1's empty description raises
        // no error.
        add.click(R.id.add_company_submit_btn)
        assertEquals(str(R.string.pls_select_terms) + "\n", add.text(R.id.add_company_errors))
        add.row(1).third.setText("Red apples")
        add.findViewById<CheckBox>(R.id.agreement).isChecked = true
        add.click(R.id.add_company_submit_btn)
        waitUntil("company stored") { add.isFinishing }
        assertEquals(str(R.string.company_added), ShadowToast.getTextOfLatestToast())
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The form records that a company was added and the sector it was added under, 3 for the
        // Покупатели picked above.
        assertEquals(true to 3, prefs.getBoolean("companyAdded", false) to prefs.getInt("addedCompanySector", 0))

        // Failures on the form's background threads would not reach the test thread, so they are
        // collected here and asserted empty once the saved rows have loaded.
        val crashes = mutableListOf<Throwable>() // on the form's worker threads
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val edit = openCompanyForm()
        assertEquals(str(R.string.company_profile), edit.text(R.id.add_company_title))
        assertEquals(listOf("Green Farm", "green@consult.example", "960", "%.4f".format(2.0)),
            listOf(R.id.add_company_name, R.id.add_company_email, R.id.dnevnaya_stavka, R.id.minute_stavka).map { edit.text(it) })
        val added = storedRows(user.token)
        // The backend keeps category and subcategory ids: Зерно/Пшеница as 5/6 and Фрукты/Яблоки
        // as 6/7.
        assertEquals(listOf(listOf("5", "6", "Winter wheat"), listOf("6", "7", "Red apples")), added)
        assertEquals(listOf(listOf("Зерно", "Пшеница", "Winter wheat"), listOf("Фрукты", "Яблоки", "Red apples")), edit.rows(2))
        // The default handler is restored before asserting, so a failing assertion does not leave
        // the collector installed.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        // The third row repeats row 0's pair with no description, so the update must keep a
        // duplicate pair.
        edit.click(R.id.add_sector_category)
        edit.fillRow(2, "Зерно", "Пшеница")
        edit.edit(R.id.add_company_name).setText("Green Farm Ltd")
        edit.findViewById<CheckBox>(R.id.agreement).isChecked = true
        edit.click(R.id.add_company_submit_btn)
        waitUntil("company updated") { edit.isFinishing }
        assertEquals(str(R.string.company_updated), ShadowToast.getTextOfLatestToast())

        val company = storedCompany(user.token)
        // After the update the new name is stored and the logo has a stored file name. The daily
        // rate also keeps its earlier value.
        assertEquals(listOf("Green Farm Ltd", "company_5.png", "960"), listOf("name", "logo", "dnevnaya_stavka").map { company[it].asString })
        // The two earlier rows stay as they were, and the new row's empty description is stored as
        // "".
        assertEquals(added + listOf(listOf("5", "6", "")), storedRows(user.token))
        val refused = openCompanyForm() // a proxy's 502 with an empty body: the failure path runs and the form stays
        refused.rows(3)
        refused.findViewById<CheckBox>(R.id.agreement).isChecked = true
        behindADownProxy {
            refused.click(R.id.add_company_submit_btn)
            // The submit button turns enabled again once the failure path has finished.
            waitUntil("the refusal") { refused.findViewById<View>(R.id.add_company_submit_btn).isEnabled }
        }
        // The toast the form shows when the server refuses the update.
        assertEquals("Невозможно добавить пользователя. Попробуйте еще раз.", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)

        // UpdateCompany is started with no extras here. Its sector list is picked before row 0,
        // whose description stays empty.
        val update = Robolectric.buildActivity(UpdateCompany::class.java).setup().get()
        waitUntil("sectors") { update.findViewById<Spinner>(R.id.add_company_list_of_sectors).items().size > 1 }
        update.findViewById<Spinner>(R.id.add_company_list_of_sectors).pick("Покупатели")
        update.fillRow(0, "Фрукты", "Яблоки")
        assertEquals(listOf(listOf("Фрукты", "Яблоки", "")), update.rows(1))
    }
}
