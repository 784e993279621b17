/*
 * Holds the order/register reply; order_id stays -1 when the reply lacks it.
 */
package tj.agroinform.distanceconsultation.model

class OrderResponse {
    var order_id: Int = -1
    var amount_in_tjs: Double = 0.0
    var currency_rate: Double = 0.0
}
