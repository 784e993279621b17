/*
 * Tests the app's reference-data sync in three flows. The first run picks a language and a
 * country, syncs, and shows the sector tabs. A sync with the server down lists each failed list
 * and retries. Settings changes the language and country and syncs again. Each step builds the
 * next activity from the intent the previous one started. Screens are checked by their texts, and
 * Room by row counts taken from its SQLite helper.
 */
package tj.agroinform.distanceconsultation

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.view.ui.AboutActivity
import tj.agroinform.distanceconsultation.view.ui.HelpActivity
import tj.agroinform.distanceconsultation.view.ui.LauncherActivity
import tj.agroinform.distanceconsultation.view.ui.SettingsActivity
import tj.agroinform.distanceconsultation.view.ui.SyncActivity

class SyncTest : AppTest() {

    @Test
    fun firstRunPicksLanguageAndCountryThenSyncsAndShowsTheSectorTabs() {
        val first = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // On a fresh install AppActivity finishes at once and hands over to the launcher.
        assertTrue(first.isFinishing)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        val submit = launcher.findViewById<Button>(R.id.launcher_submit_data)
        waitUntil("languages and countries") { submit.isEnabled }
        val language = launcher.findViewById<Spinner>(R.id.launcher_language_spinner)
        val country = launcher.findViewById<Spinner>(R.id.launcher_country_spinner)
        // Position 0 is the prompt, and the country list below starts the same way.
        assertEquals(listOf("Выберите язык", "Тоҷикӣ", "English", "Русский", "Кыргызча"), language.items())
        submit.performClick() // with no language, then no country chosen, Submit asks for it and stays
        assertEquals(app.getString(R.string.select_language), ShadowToast.getTextOfLatestToast())
        // Choosing a language loads its countries, and the country spinner stays disabled until
        // they arrive.
        language.setSelection(3, false)
        waitUntil("countries of Русский") { country.isEnabled }
        assertEquals(listOf("Выберите страну", "Таджикистан", "Кыргызстан"), country.items())
        submit.performClick()
        assertEquals(app.getString(R.string.select_country), ShadowToast.getTextOfLatestToast())
        assertFalse(launcher.isFinishing)
        country.setSelection(1, false)
        // Runs the main looper so the country selection reaches its listener before Submit reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        submit.performClick()

        // The launcher restarts AppActivity, which starts the sync screen in turn.
        val started = Robolectric.buildActivity(AppActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val sync = Robolectric.buildActivity(SyncActivity::class.java, shadowOf(started).nextStartedActivity).setup().get()
        val restart = sync.findViewById<Button>(R.id.restartApp)
        // The restart button appears only once the sync has succeeded.
        waitUntil("sync") { restart.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.spravochniki_updated_successfully), sync.findViewById<TextView>(R.id.sync_in_progress_text).text)
        val rows = mapOf("languages" to 4, "countries" to 2, "oblasts" to 4, "sector" to 3, "categories" to 6,
            "subcategories" to 7, "company" to 3, "company_sector" to 5)
        // Each list is written to its own Room table, so every table must reach its seed row
        // count.
        waitUntil("the eight lists in Room") { rows.all { (table, n) -> count(table) == n } }
        // The sync also downloads logo files into filesDir, the PNGs and a zip.
        assertEquals(listOf("company-logo.png", "company_1.png", "company_2.png", "company_3.png", "logo.zip"),
            app.filesDir.list()!!.filter { it.endsWith(".png") || it.endsWith(".zip") }.sorted())

        restart.performClick()
        val main = Robolectric.buildActivity(AppActivity::class.java, shadowOf(sync).nextStartedActivity).setup().get()
        // The three tabs are named after the synced sectors, in order.
        assertEquals(listOf("Консультанты", "Поставщики", "Покупатели"), main.tabTitles())
    }

    @Test
    fun aFailedSyncOffersRetryAndRetrySyncsAgain() {
        chooseLocale()
        // With the server down, every list's request fails.
        server.stop()
        val controller = Robolectric.buildActivity(SyncActivity::class.java).setup()
        val failed = controller.get()
        waitUntil("failed sync") { failed.findViewById<View>(R.id.sync_btn_container).visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.findViewById<View>(R.id.restartApp).visibility)
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.sync_error).visibility)
        // The error text has one "Name: …" line for each of the eight entities. Sorting makes the
        // check independent of the order the failures arrive in.
        assertEquals(listOf("Category", "Company", "CompanySector", "Country", "Language", "Oblast", "Sector", "Subcategory"),
            failed.findViewById<TextView>(R.id.sync_error_text).text.lines().filter { it.isNotEmpty() }.map { it.substringBefore(":") }.sorted())

        server.start()
        failed.findViewById<View>(R.id.sync_again_btn2).performClick()
        // Runs the main looper so the retry click's work is handed on before the activity is read
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        val again = controller.get()
        waitUntil("second sync") { again.findViewById<View>(R.id.restartApp).visibility == View.VISIBLE }
        assertEquals(View.GONE, again.findViewById<View>(R.id.sync_error).visibility)
        waitUntil("the lists in Room") { count("sector") == 3 }
    }

    @Test
    fun helpAboutAndSettingsThatSyncsInTheChosenLanguage() {
        val main = syncedApp()
        assertEquals(app.getString(R.string.help_text), open<HelpActivity>(main, R.id.action_help).findViewById<TextView>(R.id.help_text).text)
        assertEquals(app.getString(R.string.about_text), open<AboutActivity>(main, R.id.action_about).findViewById<TextView>(R.id.about_text).text)

        val settings = open<SettingsActivity>(main, R.id.action_settings)
        val language = settings.findViewById<Spinner>(R.id.settings_language_spinner)
        val country = settings.findViewById<Spinner>(R.id.settings_country_spinner)
        waitUntil("stored languages") { country.adapter != null }
        assertEquals(listOf("Тоҷикӣ", "English", "Русский", "Кыргызча"), language.items())
        assertEquals(listOf("Таджикистан", "Кыргызстан"), country.items())
        // Each spinner opens on the language and country already in use.
        assertEquals(listOf("Русский", "Таджикистан"), listOf(language, country).map { it.texts().single() })
        // Index 1 of each list is English and Кыргызстан.
        language.setSelection(1, false)
        country.setSelection(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.settings_save).performClick()

        val next = shadowOf(settings).nextStartedActivity
        // Saving starts the sync with a cleared task, so the old screens do not stay behind it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val sync = Robolectric.buildActivity(SyncActivity::class.java, next).setup().get()
        val restart = sync.findViewById<View>(R.id.restartApp)
        waitUntil("sync in English") { restart.visibility == View.VISIBLE }
        restart.performClick()
        val english = Robolectric.buildActivity(AppActivity::class.java, shadowOf(sync).nextStartedActivity).setup().get()
        assertEquals(listOf("Consultants", "Suppliers", "Buyers"), english.tabTitles())
        english.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_bottom_third_item
        val buyers = { english.findViewById<RecyclerView>(R.id.recyclerview).texts() }
        // The third tab lists the buyers of the chosen country, Kyrgyzstan.
        waitUntil("Kyrgyzstan's buyers") { buyers() == listOf("Osh Fruit", "Fruit") }
    }

    private inline fun <reified T : android.app.Activity> open(main: AppActivity, item: Int): T {
        // The menu click starts the activity, which is then built from that intent.
        shadowOf(main).clickMenuItem(item)
        return Robolectric.buildActivity(T::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun AppActivity.tabTitles(): List<String> {
        val nav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Waits until the first title differs from "1", the value it has before the sectors are
        // read.
        waitUntil("sector tabs") { nav.menu.getItem(0).title != "1" }
        return (0..2).map { nav.menu.getItem(it).title.toString() }
    }

    private fun count(table: String) =
        AppDatabase.getDatabase(app)!!.openHelper.readableDatabase.query("SELECT count(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
}
