/*
 * The cmd value groups the types: the requests built with CALL drive the call's lifecycle, those
 * with SGNL carry offer, answer and keep-alive signalling, and those with COMM carry in-call state
 * such as audio and recording. A request's reply type is its own type with _ack appended.
 */
package com.sendbird.calls.internal.command

/**
 * The "cmd" and "type" values of the call-command envelope.
 */
internal object Constants {
    const val CALL = "CALL"
    const val SGNL = "SGNL"
    const val COMM = "COMM"

    /**
     * These are lifecycle types sent under CALL; each request type here that awaits a reply has a
     * matching _ack type.
     */
    const val TYPE_DIAL = "dial"
    const val TYPE_DIAL_ACK = "dial_ack"
    const val TYPE_DIAL_RCV = "dial_rcv"
    const val TYPE_CANCEL = "cancel"
    const val TYPE_CANCEL_ACK = "cancel_ack"
    const val TYPE_ACCEPT = "accept"
    const val TYPE_ACCEPT_ACK = "accept_ack"
    const val TYPE_OTHER_DEVICE_ACCEPTED = "other_device_accepted"
    const val TYPE_DECLINE = "decline"
    const val TYPE_DECLINE_ACK = "decline_ack"
    const val TYPE_END = "end"
    const val TYPE_END_ACK = "end_ack"
    const val TYPE_NO_ANSWER = "no_answer"
    const val TYPE_NO_ANSWER_ACK = "no_answer_ack"
    const val TYPE_TIMEOUT = "timeout"
    const val TYPE_TIMEOUT_ACK = "timeout_ack"
    const val TYPE_CONNECTION_LOST = "connection_lost"
    const val TYPE_CONNECTION_LOST_ACK = "connection_lost_ack"
    const val TYPE_UNKNOWN_END = "unknown_end"
    const val TYPE_UNKNOWN_END_ACK = "unknown_end_ack"

    /**
     * These types are sent under SGNL; alive is the only one here with an _ack type.
     */
    const val TYPE_OFFER = "offer"
    const val TYPE_ANSWER = "answer"
    const val TYPE_CANDIDATE = "candidate"
    const val TYPE_REMOVE_CANDIDATE = "remove_candidate"
    const val TYPE_ALIVE = "alive"
    const val TYPE_ALIVE_ACK = "alive_ack"
    const val TYPE_CONNECTED = "connected"

    /**
     * These types are sent under COMM for state that changes during a call.
     */
    const val TYPE_AUDIO = "audio"
    const val TYPE_VIDEO = "video"
    const val TYPE_CUSTOM_ITEMS_UPDATE = "custom_items_update"
    const val TYPE_CUSTOM_ITEMS_DELETE = "custom_items_delete"
    const val TYPE_RECORDING = "recording"
}
