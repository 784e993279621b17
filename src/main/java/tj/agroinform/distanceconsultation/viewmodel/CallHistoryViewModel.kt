/*
 * Fetches the signed-in user's call history from the server and publishes it to observers. The
 * constructor builds an Api client from the shared Retrofit instance. Each getData call sends the
 * stored token as a Bearer header, and its asynchronous callback replaces mAllCallHistory with the
 * result.
 */
package tj.agroinform.distanceconsultation.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import tj.agroinform.distanceconsultation.model.CallHistory
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.MyRetrofit
import tj.agroinform.distanceconsultation.utils.Helper

class CallHistoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Unset until the first getData response, and each later response replaces the whole list.
     */
    val mAllCallHistory = MutableLiveData<List<CallHistory>>()


    private var retrofit: Retrofit? = MyRetrofit.getretrofitInstanse()
    private var myApi: Api?

    init {
        // If MyRetrofit returns null, myApi stays null and getData quietly sends nothing.
        myApi = retrofit?.create(Api::class.java)
    }

    fun getData() {
        // Helper.mUserData must be set before this is called, or the call throws.
        val authToken = "Bearer " + Helper.mUserData!!.token
        val call: Call<List<CallHistory>>? = myApi?.getCallHistory(authToken)
        call?.enqueue(object : Callback<List<CallHistory>> {
            override fun onResponse(
                call: Call<List<CallHistory>>,
                response: Response<List<CallHistory>>
            ) {
                Log.d("test", response.body().toString())
                mAllCallHistory.value = response.body()
            }

            // Failures are logged and, like a non-2xx response, give observers null.
            override fun onFailure(call: Call<List<CallHistory>>, t: Throwable) {
                Log.d("test", t.message)
                mAllCallHistory.value = null
            }
        })

    }

}
