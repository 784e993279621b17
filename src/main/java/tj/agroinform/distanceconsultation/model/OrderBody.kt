/*
 * Request body carrying an order amount, which stays 0.0 when unset.
 */
package tj.agroinform.distanceconsultation.model

class OrderBody {
    var amount: Double = 0.0

}
