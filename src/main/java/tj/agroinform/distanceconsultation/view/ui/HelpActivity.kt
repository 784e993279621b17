/*
 * Shows the activity_help layout and nothing more: no state, no listeners, no data loading.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tj.agroinform.distanceconsultation.R

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
    }
}
