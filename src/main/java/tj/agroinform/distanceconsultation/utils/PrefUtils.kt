/*
 * Stores the callee id under callee_id in default preferences; a null id removes the key.
 */
package tj.agroinform.distanceconsultation.utils

import android.content.Context
import android.preference.PreferenceManager

object PrefUtils {

    fun setCalleeId(context: Context, calleeId: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("callee_id", calleeId).apply()
    }
}
