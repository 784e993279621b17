/*
 * Holds one configuration name and value pair, which toString labels parameter_name and
 * parameter_value.
 */
package tj.agroinform.distanceconsultation.model

class AppConfig() {
    var param: String? = null
    var value: String? = null

    override fun toString(): String {
        return "DCConfigResponse(parameter_name=$param, parameter_value=$value)"
    }
}
