// Stand-in for the Android WebRTC library (org.webrtc): statistics reports.
package org.webrtc

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>) {
    override fun toString() = "{ timestampUs: $timestampUs, type: $type, id: $id, members: $members }"
}

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>) {
    override fun toString() = "{ timestampUs: $timestampUs, stats: ${statsMap.values} }"
}

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport?)
}

class StatsReport(val id: String, val type: String, val timestamp: Double, val values: Array<Value>) {
    class Value(val name: String, val value: String)
}

fun interface StatsObserver {
    fun onComplete(reports: Array<StatsReport>)
}
