/*
 * Request body for a call whose constructors each set call_type to 1 and fill callee_id, then id,
 * then time_start, leaving unset strings null; no constructor sets time_end.
 */
package tj.agroinform.distanceconsultation.model

class APIBody {
    var id: String? = null
    var callee_id: String? = null
    var time_start: String? = null
    var time_end: String? = null
    var call_type: Int = 1

    constructor()

    constructor(callee_id: String) {
        this.call_type = 1
        this.callee_id = callee_id
    }

    constructor(id: String,callee_id: String) {
        this.call_type = 1
        this.id = id
        this.callee_id = callee_id
    }

    constructor(id: String, callee_id: String, time_start: String) {
        this.call_type = 1
        this.id = id
        this.callee_id = callee_id
        this.time_start = time_start
    }
}
