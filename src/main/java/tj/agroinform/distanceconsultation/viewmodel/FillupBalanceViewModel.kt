/*
 * Drives a balance top-up: the user picks an amount in whole steps, sees the balance it would
 * give, registers a payment order for that amount, and then reports the order's status.
 * loadBalance stores the server balance in _oldBalance. add and subtract keep balance equal to
 * _oldBalance plus summa, so the balance should be loaded before the amount is shown.
 * orderRegister sends the current summa and publishes the new order, while orderUpdateStatus sends
 * an order id and session id and publishes the result. Balance and order errors go to error, but
 * status updates report failure as status -1.
 */
package tj.agroinform.distanceconsultation.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import tj.agroinform.distanceconsultation.model.APIResponse
import tj.agroinform.distanceconsultation.model.OrderBody
import tj.agroinform.distanceconsultation.model.OrderResponse
import tj.agroinform.distanceconsultation.model.OrderStatusBody
import tj.agroinform.distanceconsultation.model.OrderStatusResponse
import tj.agroinform.distanceconsultation.network.Api
import tj.agroinform.distanceconsultation.network.MyRetrofit
import tj.agroinform.distanceconsultation.utils.Helper

class FillupBalanceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Server balance from the last successful loadBalance. It is 0.0 until then, so add or
     * subtract before loading shows only the chosen amount.
     */
    private var _oldBalance = 0.0
    /**
     * Amount the user is adding; it starts at 0.0 and changes in steps of 1.0.
     */
    private var _summa = MutableLiveData<Double>()
    val summa: LiveData<Double>
        get() = _summa

    private var _balance = MutableLiveData<Double>()
    val balance: LiveData<Double>
        get() = _balance

    private var _error = MutableLiveData<String>()
    val error: LiveData<String>
        get() = _error

    private var _orderStatus = MutableLiveData<OrderStatus>()
    val orderStatus: LiveData<OrderStatus>
        get() = _orderStatus

    private var _order = MutableLiveData<Order>()
    val order: LiveData<Order>
        get() = _order

    private var retrofit: Retrofit?
    private var myApi: Api?

    init {
        _error.value = ""
        _summa.value = 0.0
        // -1.0 marks the balance as not yet loaded.
        _balance.value = -1.0
        // Status 0 with an empty message is the idle state before any update.
        _orderStatus.value = OrderStatus(0, "")

        retrofit = MyRetrofit.getretrofitInstanse()
        myApi = retrofit?.create(Api::class.java)
    }

    /**
     * Example: with _oldBalance 10.0 and summa 2.0, summa becomes 3.0 and balance 13.0.
     */
    fun add() {
        _summa.value = _summa.value!! + 1.0
        _balance.value = _oldBalance + _summa.value!!
    }

    fun subtract() {
        // Stops at 1.0, so the amount never drops below one step; from the initial 0.0, subtract
        // does nothing.
        if (_summa.value!! > 1.0) {
            _summa.value = _summa.value!! - 1.0
            _balance.value = _oldBalance + _summa.value!!
        }
    }

    fun loadBalance() {
        // Unknown until the server answers, so no observer shows a stale balance.
        _balance.value = -1.0
        val token = "Bearer ${Helper.mUserData!!.token}"
        val call = myApi?.getUserBalance(token)
        call?.enqueue(object : Callback<APIResponse> {
            override fun onResponse(call: Call<APIResponse>, response: Response<APIResponse>) {
                // An error status (e.g. an expired token) has no body and is shown as an error.
                if (response.body() == null) {
                    _error.value = response.message()
                    return
                }
                // Adds the amount already chosen, so a selection made while the request was
                // pending still shows in the balance.
                _balance.value =
                    response.body()!!.balance + _summa.value!!
                _oldBalance = response.body()!!.balance
            }

            override fun onFailure(call: Call<APIResponse>, t: Throwable) {
                _error.value = t.message
            }
        })
    }

    fun orderRegister() {
        val authToken = "Bearer ${Helper.mUserData!!.token}"
        val orderBody = OrderBody()
        // Sends whatever amount is current, including 0.0 if add was never called.
        orderBody.amount = _summa.value!!
        // No order until the server answers, so no observer shows a previous one.
        _order.value = Order(-1, 0.0, 0.0)
        val call = myApi?.orderRegister(orderBody, authToken)
        call?.enqueue(object : Callback<OrderResponse> {
            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                if (response.body() == null) {
                    _error.value = response.message()
                    return
                }
                _order.value = Order(
                    response.body()!!.order_id,
                    response.body()!!.amount_in_tjs,
                    response.body()!!.currency_rate
                )
            }

            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                _error.value = t.message
            }
        })
    }

    fun orderUpdateStatus(order_id: Int, session_id: String) {
        val authToken = "Bearer ${Helper.mUserData!!.token}"
        val orderStatusBody = OrderStatusBody()
        orderStatusBody.order_id = order_id
        orderStatusBody.session_id = session_id
        val call = myApi?.orderUpdateStatus(orderStatusBody, authToken)
        call?.enqueue(object : Callback<OrderStatusResponse> {
            override fun onResponse(
                call: Call<OrderStatusResponse>,
                response: Response<OrderStatusResponse>
            ) {
                // An error status has no body and counts as a failed request.
                _orderStatus.value = response.body()?.let { OrderStatus(it.status!!, it.message ?: "") } ?: OrderStatus(-1, response.message())
            }

            override fun onFailure(call: Call<OrderStatusResponse>, t: Throwable) {
                _orderStatus.value = OrderStatus(-1, t.message ?: "")
            }
        })
    }

    /**
     * Status 0 is idle and -1 is a network or HTTP failure; any other value comes from the server
     * body.
     */
    class OrderStatus(
        var status: Int,
        var msg: String
    )

    /**
     * Id -1 with zero amounts marks a registration in progress. Otherwise the fields hold the
     * server's order id, amount in TJS and currency rate.
     */
    class Order(
        var id: Int,
        var amount: Double,
        var currency: Double
    )

}
