package tj.agroinform.distanceconsultation.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {

    /**
     * Shows the toast on the main thread, so callers on other threads may use it. No context, no toast.
     */
    fun showToast(context: Context?, text: String) {
        if (context == null) return
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
