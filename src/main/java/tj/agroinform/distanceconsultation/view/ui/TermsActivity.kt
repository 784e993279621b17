/*
 * Shows the terms and conditions in a WebView, loading a bundled HTML asset chosen by
 * Helper.mCurrentLanguageId when the screen is created.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.utils.Helper

class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        val webView = findViewById<WebView>(R.id.webviewElement)
        var path = "file:///android_asset/terms/terms_en.html"

        // Ids 1, 2, 3 and 4 select the tj, en, ru and ky pages. A null or any other id keeps the
        // English default set above, so id 2 and the fallback load the same file.
        if (Helper.mCurrentLanguageId != null && Helper.mCurrentLanguageId == 1) {
            path = "file:///android_asset/terms/terms_tj.html"
        } else if (Helper.mCurrentLanguageId != null && Helper.mCurrentLanguageId == 2) {
            path = "file:///android_asset/terms/terms_en.html"
        } else if (Helper.mCurrentLanguageId != null && Helper.mCurrentLanguageId == 3) {
            path = "file:///android_asset/terms/terms_ru.html"
        } else if (Helper.mCurrentLanguageId != null && Helper.mCurrentLanguageId == 4) {
            path = "file:///android_asset/terms/terms_ky.html"
        }

        webView.loadUrl(path)
    }

}
