/*
 * Turns raw JSON text from the server into typed Command objects, using one shared Gson instance.
 * parseApiCommand handles replies to HTTP API requests. It checks the error flag first, then sends
 * any body that has a "cmd" field to parseCallCommand, and otherwise picks the response class from
 * the runtime type of the request that was sent. parseCallCommand routes socket-style messages by
 * their "cmd" and "type" strings, after folding the envelope fields into the payload object that
 * is then deserialized. Every parse or deserialization failure is printed and returned as null, so
 * callers must treat null as "malformed or not recognized".
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.Gson
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonParser

internal class CommandFactory {
    companion object {
        /**
         * Single Gson instance shared by every parse path here and visible to the rest of the
         * module.
         */
        internal val gson = Gson()

        /**
         * Returns null instead of throwing when the text is not valid JSON or its top level is not
         * an object; for example "[1,2]" parses, but asJsonObject then throws and is caught.
         */
        private fun parseJson(json: String): JsonObject? {
            return try {
                JsonParser.parseString(json).asJsonObject
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * The order of checks decides the result: an error body wins even if it also has "cmd",
         * and a "cmd" body wins over the request type. When request is null, only those two kinds
         * of body can produce a non-null result, because the request-type table falls to else.
         */
        internal fun parseApiCommand(request: Request?, json: String): Command? {
            val jsonObject = parseJson(json) ?: return null
            try {
                // A missing "error" key counts as no error.
                val isError = if (jsonObject.has("error")) {
                    jsonObject["error"].asBoolean
                } else false
                if (isError) {
                    return gson.fromJson(jsonObject, ErrorResponse::class.java)
                }

                // A body carrying "cmd" is treated as a call command even when it arrives as an
                // API reply, so the request-type table is skipped.
                if (jsonObject.has("cmd")) {
                    return parseCallCommand(jsonObject)
                }

                // This branch deserializes from the original string rather than from jsonObject,
                // so the text is parsed a second time. Any request type not listed gives null.
                return when (request) {
                    is AuthenticateRequest -> gson.fromJson(json, AuthenticateResponse::class.java)
                    is DirectCallLogListRequest -> gson.fromJson(json, DirectCallLogListResponse::class.java)
                    is RegisterPushTokenRequest -> gson.fromJson(json, RegisterPushTokenResponse::class.java)
                    is UnregisterPushTokenRequest -> gson.fromJson(json, UnregisterPushTokenResponse::class.java)
                    is UnregisterAllPushTokensRequest -> gson.fromJson(json, UnregisterAllPushTokensResponse::class.java)
                    is UpdateCustomItemsRequest -> gson.fromJson(json, UpdateCustomItemsResponse::class.java)
                    is DeleteCustomItemsRequest -> gson.fromJson(json, DeleteCustomItemsResponse::class.java)
                    is StatsLogRequest -> gson.fromJson(json, StatsLogResponse::class.java)
                    is CallSummaryRequest -> gson.fromJson(json, CallSummaryResponse::class.java)
                    is CommandListRequest -> gson.fromJson(json, CommandListResponse::class.java)
                    else -> null
                }
            } catch (e: Exception) {
                // Deserialization failures are only printed; control then falls through to the
                // null return below.
                e.printStackTrace()
            }
            return null
        }

        /**
         * Overload for raw text: invalid JSON returns null before any routing happens.
         */
        internal fun parseCallCommand(json: String): Command? {
            val jsonObject = parseJson(json) ?: return null
            return parseCallCommand(jsonObject)
        }

        /**
         * Checks run in a fixed order: a "login" type, then the error flag, then routing by cmd
         * and type. Any cmd and type pair not matched below returns null.
         */
        internal fun parseCallCommand(jsonObject: JsonObject): Command? {
            try {
                // This check looks only at "type", so a login message is recognised whatever its
                // "cmd" is, and before any error flag is read.
                if (jsonObject.has("type") && jsonObject["type"].asString == "login") {
                    return gson.fromJson(jsonObject, LoginPushCommand::class.java)
                }
                if (jsonObject.has("error") && jsonObject["error"].asBoolean) {
                    return gson.fromJson(jsonObject, ErrorResponse::class.java)
                }

                // Missing envelope fields default to "" or to -1 for sequence_number. The
                // deserialized command therefore always sees these keys; for example, a message
                // with no sequence_number yields sequence_number -1.
                val requestId =
                    if (jsonObject.has("request_id")) jsonObject["request_id"].asString else ""
                val cmd = if (jsonObject.has("cmd")) jsonObject["cmd"].asString else ""
                val type = if (jsonObject.has("type")) jsonObject["type"].asString else ""
                val messageId =
                    if (jsonObject.has("message_id")) jsonObject["message_id"].asString else ""
                val sequenceNumber =
                    if (jsonObject.has("sequence_number")) jsonObject["sequence_number"].asInt else -1
                // Without a payload, a fresh empty object is used, so the command is built from
                // the envelope fields alone.
                val payload = if (jsonObject.has("payload")) {
                    jsonObject["payload"].asJsonObject
                } else JsonObject()
                val deliveryInfo = if (jsonObject.has("delivery_info")) {
                    jsonObject["delivery_info"].asJsonObject
                } else JsonObject()

                // Envelope fields are copied into the payload, which is what gets deserialized
                payload.addProperty("request_id", requestId)
                // addProperty replaces any key of the same name already in the payload, so
                // envelope values override payload values. When a payload exists, it is the
                // caller's own child object, so the passed-in jsonObject is modified in place.
                payload.addProperty("message_id", messageId)
                payload.addProperty("sequence_number", sequenceNumber)
                payload.add("delivery_info", deliveryInfo)

                // Within each cmd group, every type ending in _ACK maps to a Response class and
                // the plain type maps to a PushCommand. An unknown cmd or type leaves the when and
                // reaches the null return.
                when (cmd) {
                    Constants.CALL -> {
                        when (type) {
                            Constants.TYPE_DIAL_ACK -> return gson.fromJson(
                                payload,
                                DialResponse::class.java
                            )
                            Constants.TYPE_DIAL -> return gson.fromJson(
                                payload,
                                DialPushCommand::class.java
                            )
                            Constants.TYPE_DIAL_RCV -> return gson.fromJson(
                                payload,
                                DialReceivedPushCommand::class.java
                            )
                            Constants.TYPE_CANCEL_ACK -> return gson.fromJson(
                                payload,
                                CancelResponse::class.java
                            )
                            Constants.TYPE_CANCEL -> return gson.fromJson(
                                payload,
                                CancelPushCommand::class.java
                            )
                            Constants.TYPE_ACCEPT_ACK -> return gson.fromJson(
                                payload,
                                AcceptResponse::class.java
                            )
                            Constants.TYPE_ACCEPT -> return gson.fromJson(
                                payload,
                                AcceptPushCommand::class.java
                            )
                            Constants.TYPE_OTHER_DEVICE_ACCEPTED -> return gson.fromJson(
                                payload,
                                OtherDeviceAcceptedPushCommand::class.java
                            )
                            Constants.TYPE_DECLINE_ACK -> return gson.fromJson(
                                payload,
                                DeclineResponse::class.java
                            )
                            Constants.TYPE_DECLINE -> return gson.fromJson(
                                payload,
                                DeclinePushCommand::class.java
                            )
                            Constants.TYPE_END_ACK -> return gson.fromJson(
                                payload,
                                EndResponse::class.java
                            )
                            Constants.TYPE_END -> return gson.fromJson(
                                payload,
                                EndPushCommand::class.java
                            )
                            Constants.TYPE_NO_ANSWER_ACK -> return gson.fromJson(
                                payload,
                                NoAnswerResponse::class.java
                            )
                            Constants.TYPE_NO_ANSWER -> return gson.fromJson(
                                payload,
                                NoAnswerPushCommand::class.java
                            )
                            Constants.TYPE_TIMEOUT_ACK -> return gson.fromJson(
                                payload,
                                TimeoutResponse::class.java
                            )
                            Constants.TYPE_TIMEOUT -> return gson.fromJson(
                                payload,
                                TimeoutPushCommand::class.java
                            )
                            Constants.TYPE_CONNECTION_LOST_ACK -> return gson.fromJson(
                                payload,
                                ConnectionLostResponse::class.java
                            )
                            Constants.TYPE_CONNECTION_LOST -> return gson.fromJson(
                                payload,
                                ConnectionLostPushCommand::class.java
                            )
                            Constants.TYPE_UNKNOWN_END_ACK -> return gson.fromJson(
                                payload,
                                UnknownEndResponse::class.java
                            )
                            Constants.TYPE_UNKNOWN_END -> return gson.fromJson(
                                payload,
                                UnknownEndPushCommand::class.java
                            )
                        }
                    }
                    // Signalling group: offer, answer and ICE candidate pushes, plus the ack for
                    // alive.
                    Constants.SGNL -> {
                        when (type) {
                            Constants.TYPE_OFFER -> return gson.fromJson(
                                payload,
                                OfferPushCommand::class.java
                            )
                            Constants.TYPE_ANSWER -> return gson.fromJson(
                                payload,
                                AnswerPushCommand::class.java
                            )
                            Constants.TYPE_CANDIDATE -> return gson.fromJson(
                                payload,
                                CandidatePushCommand::class.java
                            )
                            Constants.TYPE_REMOVE_CANDIDATE -> return gson.fromJson(
                                payload,
                                RemoveCandidatesPushCommand::class.java
                            )
                            Constants.TYPE_ALIVE_ACK -> return gson.fromJson(
                                payload,
                                AliveResponse::class.java
                            )
                        }
                    }
                    // Media status, recording status and custom-item change pushes.
                    Constants.COMM -> {
                        when (type) {
                            Constants.TYPE_AUDIO -> return gson.fromJson(
                                payload,
                                AudioStatusPushCommand::class.java
                            )
                            Constants.TYPE_VIDEO -> return gson.fromJson(
                                payload,
                                VideoStatusPushCommand::class.java
                            )
                            Constants.TYPE_CUSTOM_ITEMS_UPDATE -> return gson.fromJson(
                                payload,
                                UpdateCustomItemsPushCommand::class.java
                            )
                            Constants.TYPE_CUSTOM_ITEMS_DELETE -> return gson.fromJson(
                                payload,
                                DeleteCustomItemsPushCommand::class.java
                            )
                            Constants.TYPE_RECORDING -> return gson.fromJson(
                                payload,
                                RecordingStatusPushCommand::class.java
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Wrongly typed fields also end up here; for example, a string "payload" makes
                // asJsonObject throw, and the method returns null.
                e.printStackTrace()
            }
            return null
        }
    }
}
