/*
 * Reads the saved language code from default shared preferences, and applies a code to the JVM
 * default Locale and to the given context's resources.
 */
package tj.agroinform.distanceconsultation.utils

import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

/**
 * The app's language: the lang_code LauncherActivity and SettingsActivity store as "app_locale".
 */
object LocaleHelper {

    fun getLanguage(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_locale", null)
    }

    fun setLocale(context: Context, language: String?) {
        // A null or empty code, as getLanguage gives before anything is saved, leaves the locale
        // unchanged.
        if (language.isNullOrEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
