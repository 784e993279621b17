/*
 * Signal from the other party withdrawing ICE candidates; Gson fills candidates from the
 * "candidates" array, which stays empty when the key is missing.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RemoveCandidatesPushCommand : CallPushCommand(Constants.SGNL, Constants.TYPE_REMOVE_CANDIDATE) {
    @SerializedName("candidates")
    val candidates: List<Candidate> = emptyList()
}
