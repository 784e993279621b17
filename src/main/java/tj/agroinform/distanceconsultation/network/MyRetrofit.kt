/*
 * Returns App's shared Retrofit, so every caller gets the same instance.
 */
package tj.agroinform.distanceconsultation.network

import retrofit2.Retrofit

object MyRetrofit {

    fun getretrofitInstanse(): Retrofit? = App.retrofit
}
