/*
 * Persists a set of message id strings in a private SharedPreferences file through one shared
 * instance.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.content.SharedPreferences

internal class PrefManager private constructor(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setMessageIds(messageIds: Set<String>) {
        pref.edit().putStringSet(PREF_KEY_MESSAGE_IDS, messageIds).apply()
    }

    /**
     * Returns null until a set has been stored.
     */
    fun getMessageIds(): Set<String>? = pref.getStringSet(PREF_KEY_MESSAGE_IDS, null)

    companion object {
        private const val PREF_NAME = "sendbird_call_sdk"
        private const val PREF_KEY_MESSAGE_IDS = "message_ids"
        @Volatile private var instance: PrefManager? = null

        // Locking on the companion makes concurrent first calls create only one instance. The
        // first caller's context is kept, and contexts passed in later calls are ignored.
        fun getInstance(context: Context): PrefManager = synchronized(this) {
            if (instance == null) {
                instance =
                    PrefManager(context)
            }
            instance!!
        }
    }
}
