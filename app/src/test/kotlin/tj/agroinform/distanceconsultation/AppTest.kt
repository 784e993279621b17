package tj.agroinform.distanceconsultation

import android.app.Application
import android.os.AsyncTask
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread
import tj.agroinform.distanceconsultation.db.AppDatabase
import tj.agroinform.distanceconsultation.model.User
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.App
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.ui.SyncActivity
import tj.agroinform.server.BackendServer

/** The app against the backend replacement, started on consult.example:443 (HTTPS; stubs/hosts) for each test class. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server = BackendServer()

        @BeforeClass @JvmStatic fun startServer() = server.start()
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Each test gets its own Room database and no signed-in user, as a fresh install would. */
    @Before
    fun freshInstall() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Helper.mUserData = null
        Helper.mCurrentLanguageId = null
    }

    /** Runs [block] while the backend is down behind its proxy, which answers every request 502 with an empty body. */
    fun behindADownProxy(block: () -> Unit) {
        server.stop()
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null) }
        val proxy = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            start()
        }
        try { block() } finally { proxy.stop(0); server.start() }
    }

    /** The language and country that LauncherActivity stores. */
    fun chooseLocale(languageId: Int = 3, countryId: Int = 1, syncDone: Int = 0) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_locale_id", languageId)
            .putInt("app_country_id", countryId).putString("app_locale", "ru").putInt("sync_done", syncDone).commit()
    }

    /** Syncs [languageId]/[countryId] through SyncActivity and opens the AppActivity its restart button starts. */
    fun syncedApp(languageId: Int = 3, countryId: Int = 1): AppActivity {
        chooseLocale(languageId, countryId)
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        val restart = sync.findViewById<View>(R.id.restartApp)
        waitUntil("sync") { restart.visibility == View.VISIBLE }
        val stored = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { stored.countDown() } // after the queued Room inserts
        waitUntil("Room inserts") { stored.count == 0L }
        restart.performClick()
        return Robolectric.buildActivity(AppActivity::class.java, shadowOf(sync).nextStartedActivity).setup().get()
    }

    /** Runs the main looper until [done] holds: network and Room work finish on other threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of this view's visible TextViews, in layout order. */
    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** What each of a spinner's items shows. */
    fun Spinner.items(): List<String> = (0 until (adapter?.count ?: 0)).map { adapter.getView(it, null, this).texts().filter { it.isNotBlank() }.joinToString(" ") }

    /** Waits for a dialog other than [previous] to show (the app's dialogs are AppCompat AlertDialogs). */
    fun awaitDialog(previous: Any? = null): AlertDialog {
        waitUntil("dialog") { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Clicks a dialog button; AlertDialog delivers the click through the main looper. */
    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in at the backend and stores the user as LoginActivity does; Helper.mUserData as AppActivity loads it. */
    fun signIn(email: String, password: String): User {
        val r = App.retrofit.create(Api::class.java).loginUser(User(email = email, password = password)).blockingGet()
        val user = User(r.name, r.email, null, r.phone, null, r.token, null, r.user_id, r.access_token)
        thread { AppDatabase.getDatabase(app)!!.userDao().insert(user) }.join()
        Helper.mUserData = user
        return user
    }
}
