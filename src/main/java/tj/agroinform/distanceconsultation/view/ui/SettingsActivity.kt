/*
 * Loads the stored languages and, for the current language id, the countries on a background
 * thread, then fills two spinners with the saved ids preselected. Save stores the chosen ids and
 * language code, sets sync_done to 0, and restarts the app at SyncActivity in a fresh task.
 * Nothing is saved while either spinner has no selection.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.Executors

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.model.Country
import tj.agroinform.distanceconsultation.model.Language
import tj.agroinform.distanceconsultation.repository.CountryRepository
import tj.agroinform.distanceconsultation.repository.LanguageRepository
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.adapter.CountrySpinnerAdapter
import tj.agroinform.distanceconsultation.view.adapter.LanguageSpinnerAdapter

/**
 * Changes the language and country chosen in LauncherActivity, then runs the sync again for them.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var mLanguageSpinner: Spinner
    private lateinit var mCountrySpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = getString(R.string.settings_title)

        mLanguageSpinner = findViewById(R.id.settings_language_spinner)
        mCountrySpinner = findViewById(R.id.settings_country_spinner)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        // Country ids are the same in every language, so the stored countries of the current
        // language serve for any choice.
        Executors.newSingleThreadExecutor().execute {
            val languages = LanguageRepository(this).getAllLanguages()
            val countries = CountryRepository(this).getAllCountries(Helper.getCurrentLanguageId(this))
            // Until this runs the spinners are empty, so Save does nothing.
            runOnUiThread {
                mLanguageSpinner.adapter = LanguageSpinnerAdapter(this, languages)
                // indexOfFirst gives -1 when the saved id is absent (getInt gives 0 when nothing
                // was saved), and maxOf turns that into the first entry; saved id 3 found at
                // position 2 selects 2.
                mLanguageSpinner.setSelection(maxOf(0, languages.indexOfFirst { it.language_id == pref.getInt("app_locale_id", 0) }))
                mCountrySpinner.adapter = CountrySpinnerAdapter(this, countries)
                mCountrySpinner.setSelection(maxOf(0, countries.indexOfFirst { it.countryId == pref.getInt("app_country_id", 0) }))
            }
        }

        findViewById<Button>(R.id.settings_save).setOnClickListener {
            // selectedItem is null on an empty spinner, hence the nullable casts and the check
            // below.
            val language = mLanguageSpinner.selectedItem as Language?
            val country = mCountrySpinner.selectedItem as Country?
            if (language?.language_id != null && country?.countryId != null) {
                // app_locale holds the language code that LocaleHelper.getLanguage reads; apply
                // writes in the background.
                pref.edit()
                    .putInt("app_country_id", country.countryId!!)
                    .putInt("app_locale_id", language.language_id!!)
                    .putString("app_locale", language.langCode)
                    .putInt("sync_done", 0)
                    .apply()
                // CLEAR_TASK with NEW_TASK removes every activity of the current task, so nothing
                // from before the change stays on the back stack; finish also ends this one.
                startActivity(Intent(this, SyncActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
    }
}
