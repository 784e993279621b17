/*
 * Tests company browsing against the backend, plus one extra company added before the class runs:
 * sector tabs, sorting, name, category and subcategory filters, company details and rating, and
 * the Room queries behind the lists. Most tests start from syncedApp and use expect, which waits
 * until the titles of the RecyclerView's visible rows equal the given list in order. Rating goes
 * through a dialog, whose answer comes back as a second alert that latestAlert reads. One test
 * replaces the server to get no HTTP answer, then restores it and adds the company again.
 */
package tj.agroinform.distanceconsultation

import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.model.Category
import tj.agroinform.distanceconsultation.model.Company
import tj.agroinform.distanceconsultation.model.CompanySector
import tj.agroinform.distanceconsultation.model.Subcategory
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.adapter.CompanyListAdapter
import tj.agroinform.distanceconsultation.view.ui.CompanyDetailActivity
import tj.agroinform.server.sha256

class BrowseTest : AppTest() {
    companion object {
        /** A new user's company, a second consultant in sector 1 (category 1, subcategory 2), rated 5 by the seeds company. */
        @BeforeClass @JvmStatic fun addCompany() {
            // The register body carries a hash computed over the name, email and password joined
            // with a fixed suffix.
            server.backend.api("POST", "register", """{"name": "Zeta", "email": "zeta@consult.example", "phone": "1", "password":
                "zeta123", "hash": "${sha256("Zeta_zeta@consult.example.zeta123SIGNUP_SALT_PLACEHOLDER")}"}""", null)
            // The company is stored with the new user's own token and gets category 1 and
            // subcategory 2.
            server.backend.api("POST", "company/store", """{"name": "Zeta Water", "country_id": 1, "sectorId": 1,
                "categoryId": [1], "subcategoryId": [2], "subcategoryDescription": ["Drip"]}""", token("zeta"))
            server.backend.api("POST", "company/rate", """{"company_id": 5, "rate": 5}""", token("seeds"))
        }

        /**
         * Logs in with the password formed as the user name plus 123 and returns the token with a
         * Bearer prefix; the second element of the pair is the JSON body.
         */
        private fun token(user: String) = "Bearer " + server.backend.api("POST", "login",
            """{"email": "$user@consult.example", "password": "${user}123"}""", null).second.asJsonObject["token"].asString
    }

    @Test
    fun companiesPerSectorTabAreFilteredSortedAndOpened() {
        val main = syncedApp()
        // The first tab, sorted by rating, shows Zeta Water before Agro Consult.
        main.expect("Zeta Water", "Agro Consult")
        main.tab(R.id.navigation_bottom_second_item).expect("Seed House")
        main.tab(R.id.navigation_bottom_third_item).expect("Grain Buyers")
        main.tab(R.id.navigation_bottom_first_item).expect("Zeta Water", "Agro Consult")

        val sort = main.findViewById<Spinner>(R.id.sort_company)
        // Index 1 sorts by name, giving Agro before Zeta, and index 2 puts the newest first.
        assertEquals(listOf("По рейтингу", "По названию", "Сначала новые"), sort.items())
        sort.setSelection(1, false)
        main.expect("Agro Consult", "Zeta Water")
        sort.setSelection(2, false)
        main.expect("Zeta Water", "Agro Consult")

        main.findViewById<View>(R.id.btn_search).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.filter_container).visibility)
        val name = main.findViewById<EditText>(R.id.filter_name)
        // Upper-case AGRO still matches Agro Consult, so the name filter ignores case.
        name.setText("AGRO")
        main.expect("Agro Consult")
        name.setText("")
        val category = main.findViewById<Spinner>(R.id.filter_category)
        waitUntil("categories") { category.adapter != null }
        // After the prompt, each category shows its name and company count, joined with a space by
        // items().
        assertEquals(listOf("Выберите категорию", "Агрономия 2", "Ветеринария 1"), category.items())
        // Index 2 is the category with one company, and index 1 the one holding both.
        category.setSelection(2, false)
        main.expect("Agro Consult")
        category.setSelection(1, false)
        main.expect("Zeta Water", "Agro Consult")
        val subcategory = main.findViewById<Spinner>(R.id.filter_subcategory)
        // Subcategories load after a category is chosen; three entries are the prompt plus two
        // subcategories.
        waitUntil("subcategories") { subcategory.adapter?.count == 3 }
        assertEquals(listOf("Выберите подкатегорию", "Почва 1", "Орошение 1"), subcategory.items())
        // Index 2 is the subcategory the new company registered, so only Zeta Water remains.
        subcategory.setSelection(2, false)
        main.expect("Zeta Water")
        // Changing the sort keeps the active filters.
        sort.setSelection(1, false)
        main.expect("Zeta Water")

        // Clicking a row's title records the intent that opens its details.
        main.rows().getChildAt(0).findViewById<View>(R.id.company_title).performClick()
        val detail = Robolectric.buildActivity(CompanyDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil("Zeta Water's details") { detail.findViewById<TextView>(R.id.company_name).text == "Zeta Water" }
    }

    @Test
    fun filterBranchesCombineNameCategoryAndSubcategory() {
        val main = syncedApp()
        main.expect("Zeta Water", "Agro Consult")
        main.findViewById<View>(R.id.btn_search).performClick()
        val name = main.findViewById<EditText>(R.id.filter_name)
        val category = main.findViewById<Spinner>(R.id.filter_category)
        val subcategory = main.findViewById<Spinner>(R.id.filter_subcategory)
        waitUntil("categories") { category.adapter != null }
        // The letter a matches both names, so only the category narrows the list at first.
        name.setText("a")
        category.setSelection(2, false)
        main.expect("Agro Consult")
        category.setSelection(1, false)
        waitUntil("subcategories") { subcategory.adapter?.count == 3 }
        main.expect("Zeta Water", "Agro Consult")
        subcategory.setSelection(1, false)
        // Name a and subcategory 1 together leave only Agro Consult.
        main.expect("Agro Consult")
        name.setText("zeta")
        // Zeta with subcategory 1 matches nothing; expect with no names waits for an empty list.
        main.expect()
        subcategory.setSelection(2, false)
        main.expect("Zeta Water")
    }

    @Test
    fun companyDetailsShowTheirGroupsAndSignedInUsersRate() {
        val main = syncedApp()
        val detail = main.tab(R.id.navigation_bottom_third_item).expect("Grain Buyers").openFirst()
        // Only visible TextViews are listed, in layout order, so hidden fields do not appear.
        assertEquals(listOf("Grain Buyers", "(4.5)", "Зерно", "Пшеница - Wheat", "We buy grain", "Контакты",
            "Таджикистан, Согд, Istaravshan", "+992 90 444-44-44", "grain@consult.example",
            "Аудиозвонок", "0.2000$ за минуту аудио консультации", "Видеозвонок", "0.4000$ за минуту видео консультации"),
            detail.findViewById<View>(android.R.id.content).texts())
        // The star button is hidden while no user is signed in.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.star_button).visibility)

        // After signing in, a newly opened detail screen shows the star button.
        signIn("client@consult.example", "client123")
        val rated = main.openFirst()
        rated.findViewById<View>(R.id.star_button).performClick()
        val rate = ShadowDialog.getLatestDialog()
        // Saving with no stars set is refused locally with a notice alert.
        rate.findViewById<View>(R.id.save_rating_dialog).performClick()
        assertEquals(listOf("Уведомление", "Поставьте оценку"), latestAlert())
        // The notice is kept so the wait below can tell when a new alert replaces it.
        val refused = ShadowDialog.getLatestDialog()
        rate.findViewById<RatingBar>(R.id.set_company_rating).rating = 4f
        rate.findViewById<View>(R.id.save_rating_dialog).performClick()
        waitUntil("the server's answer") { ShadowDialog.getLatestDialog() !== refused }
        // The client account owns no company, so the server refuses its rating.
        assertEquals(listOf("Ошибка", "Оценивать могут только владельцы компаний"), latestAlert())

        signIn("seeds@consult.example", "seeds123")
        // The same dialog, still set to four stars, is saved again after signing in as the seeds
        // owner, and this time the server accepts it.
        rate.findViewById<View>(R.id.save_rating_dialog).performClick()
        waitUntil("rate accepted") { rated.isFinishing }
        assertEquals("Ваша оценка принята", ShadowToast.getTextOfLatestToast())
        assertTrue(!rate.isShowing)
    }

    @Test
    fun rateErrorStatusesShowTheirMessages() {
        val main = syncedApp()
        signIn("seeds@consult.example", "seeds123")
        val own = main.tab(R.id.navigation_bottom_second_item).expect("Seed House").openFirst()
        // The seeds owner opens a company of its own sector, which the server refuses.
        assertEquals("Нельзя оценить компанию своего сектора", own.rate())
        Helper.mUserData!!.token = "expired"
        // The server refuses the token, and the app shows its generic error.
        assertEquals("Неизвестная ошибка", own.rate())
        // No HTTP answer at all: the backend is down, while port 80 takes connections (the connection check passes).
        server.stop()
        val closing = ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))
        val acceptor = thread { runCatching { while (true) closing.accept().close() } }
        // Closing the socket makes accept throw, which runCatching absorbs, so join returns; the
        // server is then restarted and addCompany runs again for the tests that follow.
        try { assertEquals("Неизвестная ошибка", own.rate()) } finally { closing.close(); acceptor.join(); server.start(); addCompany() }
    }

    @Test
    fun recycledRowsKeepNoCountOrRatingOfTheirLastItem() {
        val main = syncedApp()
        main.expect("Zeta Water", "Agro Consult")
        val category = main.findViewById<Spinner>(R.id.filter_category)
        waitUntil("categories") { category.adapter != null }
        category.setSelection(1, false)
        val subcategory = main.findViewById<Spinner>(R.id.filter_subcategory)
        waitUntil("subcategories") { subcategory.adapter?.count == 3 }
        // A row made for a subcategory with a count is reused for the prompt, whose count text
        // must come back empty.
        val row = subcategory.adapter.getView(1, null, subcategory)
        assertEquals(listOf("Выберите подкатегорию", ""), subcategory.adapter.getView(0, row, subcategory).texts())
        val companies = main.rows().adapter as CompanyListAdapter
        val holder = companies.onCreateViewHolder(main.rows(), 0)
        companies.updateCompanyList(listOf(Company().apply { rating = 4f }, Company()))
        companies.onBindViewHolder(holder, 0)
        companies.onBindViewHolder(holder, 1)
        // One holder is bound to a company rated 4 and then to one with no rating, and its rating
        // bar must go back to 0.
        assertEquals(0f, holder.companyRate.rating)
    }

    @Test
    fun daoListsAndCountsArePerLanguageAndSector() {
        val db = AppDatabase.getDatabase(app)!!
        // The inserts run on a worker thread that is joined before the queries: company 1 in
        // languages 2 and 3, company 2 only in language 3, and three company-sector rows.
        thread {
            for (lang in listOf(2, 3)) {
                db.companyDao().insert(Company().apply { companyId = 1; name = "A$lang"; languageId = lang; rating = 1f })
                db.categoryDao().insert(Category(1, "Cat$lang", lang, 1))
                db.categoryDao().insert(Category(2, "Other$lang", lang, 1))
                db.subcategoryDao().insert(Subcategory(1, "Sub$lang", lang, 1))
                db.subcategoryDao().insert(Subcategory(2, "Two$lang", lang, 1))
            }
            db.companyDao().insert(Company().apply { companyId = 2; name = "B"; languageId = 3; rating = 2f })
            for ((company, sector, sub) in listOf(Triple(1, 1, 1), Triple(1, 1, 2), Triple(2, 2, 1)))
                db.companySectorDao().insert(CompanySector(company, 1, sub, "", sector, 3))
        }.join()
        // Company A3 has two company-sector rows, so each of its list fields holds two
        // comma-joined entries.
        val company = db.companyDao().getAll(3, 1).value()!!.single()
        assertEquals(listOf("A3", "1,1", "Cat3,Cat3", "1,2"), listOf(company.name, company.categoryList, company.categoryNameList, company.subcategoryList))
        assertEquals("A2", db.companyDao().getAll(2, 1).value()!!.single().name)
        assertEquals(listOf("B"), db.companyDao().getAll(3, 2).value()!!.map { it.name })
        var counts = listOf<String>()
        thread {
            // These count queries return plain lists rather than LiveData, so they run on a worker
            // thread too.
            counts = db.categoryDao().getAllCompanyQuantBySector(1, 3).map { "${it.name} ${it.companyQuant}" } +
                db.subcategoryDao().getAllCompanyQuantByCategoryId(1, 3).map { "${it.name} ${it.companyQuant}" }
        }.join()
        // A category with no companies is still listed with 0; Sub3 counts 2 because both
        // companies have a row with subcategory 1.
        assertEquals(listOf("Cat3 1", "Other3 0", "Sub3 2", "Two3 1"), counts)
    }

    private fun <T> LiveData<T>.value(): T? {
        // An empty observer makes the LiveData active, so its query runs.
        observeForever { }
        waitUntil("query") { value != null }
        return value
    }

    /**
     * Setting selectedItemId switches tabs as a tap would; apply returns the activity for
     * chaining.
     */
    private fun AppActivity.tab(id: Int) = apply { findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id }

    private fun AppActivity.rows() = findViewById<RecyclerView>(R.id.recyclerview)

    private fun AppActivity.expect(vararg names: String) = apply {
        // Only rows attached to the RecyclerView are read, so off-screen items are not counted.
        val shown = { rows().let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.company_title).text.toString() } } }
        // The timeout is 5 seconds, and the rethrown error also shows which titles were visible.
        try { waitUntil("companies ${names.toList()}", 5_000) { shown() == names.toList() } } catch (e: AssertionError) { throw AssertionError("${e.message}, shown ${shown()}") }
    }

    private fun AppActivity.openFirst(): CompanyDetailActivity {
        rows().getChildAt(0).findViewById<View>(R.id.company_title).performClick()
        val detail = Robolectric.buildActivity(CompanyDetailActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        // The detail screen is ready once its name text is filled.
        waitUntil("details") { detail.findViewById<TextView>(R.id.company_name).text.isNotEmpty() }
        return detail
    }

    /** Rates with four stars and returns the message of the alert that answers. */
    private fun CompanyDetailActivity.rate(): String {
        findViewById<View>(R.id.star_button).performClick()
        val rate = ShadowDialog.getLatestDialog()
        rate.findViewById<RatingBar>(R.id.set_company_rating).rating = 4f
        rate.findViewById<View>(R.id.save_rating_dialog).performClick()
        // A new latest dialog means the answer alert has replaced the rating dialog.
        waitUntil("the server's answer") { ShadowDialog.getLatestDialog() !== rate }
        // The alert is dismissed, so the next call starts with no answer left showing.
        return latestAlert().last().also { ShadowDialog.getLatestDialog().dismiss() }
    }

    /** The title and message of the latest alert. */
    private fun latestAlert(): List<String> = ShadowDialog.getLatestDialog().let { d ->
        listOf(R.id.alertTitle, android.R.id.message).mapNotNull { d.findViewById<TextView>(it)?.text?.toString() } }
}
