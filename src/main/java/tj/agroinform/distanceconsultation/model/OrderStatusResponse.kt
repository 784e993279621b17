/*
 * Status and message of an order status reply, null when absent.
 */
package tj.agroinform.distanceconsultation.model

class OrderStatusResponse {
    var status: Int? = null
    var message: String? = null

}
