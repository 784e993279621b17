/*
 * Takes the order id and amount from the intent, posts them as JSON to the StartSession address
 * with OkHttp, and reads session_id from the reply. With a session id it hands order and session
 * to FillupBalanceViewModel.orderUpdateStatus, whose orderStatus value, observed here, picks the
 * text shown. Any failure to get an id (network error, non-2xx reply, unreadable body, empty id)
 * shows the failed text instead.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.viewmodel.FillupBalanceViewModel

/**
 * Pays an order (extras order_id and amount_int, in hundredths of TJS): opens a session at the
 * payment gateway, then asks the backend whether that session is paid.
 */
class PaylerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payler)
        findViewById<Button>(R.id.payler_close).setOnClickListener { finish() }

        val orderId = intent.getIntExtra("order_id", -1)
        val amount = intent.getIntExtra("amount_int", 0)
        val viewModel = ViewModelProviders.of(this).get(FillupBalanceViewModel::class.java)
        // The status held before the request is the initial one, not an answer.
        val initial = viewModel.orderStatus.value
        // The identity check skips the value that observe delivers at once (the one held before
        // the request), so only a status set afterwards reaches showResult.
        viewModel.orderStatus.observe(this, Observer { status -> if (status !== initial) showResult(status.status) })

        // Order 7 with 1550 gives {"order_id":7,"amount":1550}; missing extras send -1 and 0.
        val body = JSONObject().put("order_id", orderId).put("amount", amount).toString()
        val request = Request.Builder()
            .url(getString(R.string.payler_url) + "StartSession")
            .post(RequestBody.create(MediaType.parse("application/json"), body))
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response in every case; any exception here (null body, bad JSON)
                // and a missing key both end as an empty id.
                val sessionId = runCatching {
                    response.use { if (it.isSuccessful) JSONObject(it.body()!!.string()).optString("session_id") else "" }
                }.getOrDefault("")
                // OkHttp calls back on a worker thread, hence runOnUiThread before touching views
                // or the view model.
                runOnUiThread {
                    if (sessionId.isEmpty()) showResult(-1) else viewModel.orderUpdateStatus(orderId, sessionId)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showResult(-1) }
            }
        })
    }

    /**
     * 1 shows payment_success, -1 payment_failed, and any other value such as 0 payment_not_paid;
     * the progress bar is hidden in each case.
     */
    private fun showResult(status: Int) {
        findViewById<ProgressBar>(R.id.payler_progress).visibility = View.GONE
        findViewById<TextView>(R.id.payler_status).setText(
            when (status) {
                1 -> R.string.payment_success
                -1 -> R.string.payment_failed
                else -> R.string.payment_not_paid
            }
        )
    }
}
