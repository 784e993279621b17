package tj.agroinform.distanceconsultation.network

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tj.agroinform.distanceconsultation.utils.Helper

/**
 * The backend's Retrofit: Helper.mURL, RxJava2 Single results and Gson bodies. Call callbacks run
 * on the main thread, as Retrofit does by default on Android.
 */
object App {

    @JvmField
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Helper.mURL)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getRetrofit(): Retrofit = retrofit
}
