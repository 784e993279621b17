/*
 * Request body with a session id and order id, defaulting to empty and 0.
 */
package tj.agroinform.distanceconsultation.model

class OrderStatusBody {
    var session_id: String = ""
    var order_id: Int = 0

}
