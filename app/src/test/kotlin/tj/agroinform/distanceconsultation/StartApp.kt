package tj.agroinform.distanceconsultation

import android.widget.Spinner
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tj.agroinform.distanceconsultation.view.ui.LauncherActivity

/**
 * Starts the app on a fresh install against the backend replacement and prints its first screen.
 * Not part of the test run (app/pom.xml excludes it); run it with -Dtest=StartApp.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val first = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        val submit = launcher.findViewById<android.view.View>(R.id.launcher_submit_data)
        waitUntil("languages and countries") { submit.isEnabled }
        println("== ${launcher.javaClass.simpleName} (started by ${first.javaClass.simpleName})")
        launcher.window.decorView.texts().forEach { println("  $it") }
        for (id in listOf(R.id.launcher_language_spinner, R.id.launcher_country_spinner)) {
            val spinner = launcher.findViewById<Spinner>(id)
            println("  ${app.resources.getResourceEntryName(id)}${if (spinner.isEnabled) "" else " (disabled)"}: ${spinner.items()}")
        }
    }
}
