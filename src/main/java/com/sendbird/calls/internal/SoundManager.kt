package com.sendbird.calls.internal

import android.content.Context
import android.media.MediaPlayer
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays the raw resources set in SendBirdCall.Options.soundResIdMap. A type with no resource, or
 * one that cannot be opened, plays nothing. Every type but RECONNECTED loops until stopped.
 */
internal class SoundManager(private val context: Context) {
    private val players = ConcurrentHashMap<SendBirdCall.SoundType, MediaPlayer>()

    fun init() {
        Logger.d("[SoundManager] init()")
    }

    fun playSound(soundType: SendBirdCall.SoundType) {
        val resId = SendBirdCall.Options.soundResIdMap[soundType] ?: return
        stopSound(soundType)
        try {
            MediaPlayer.create(context, resId)?.also {
                it.isLooping = soundType != SendBirdCall.SoundType.RECONNECTED
                players[soundType] = it
                it.start()
            }
        } catch (e: Exception) {
            Logger.w("[SoundManager] playSound($soundType) failed: ${e.message}")
        }
    }

    fun stopSound(soundType: SendBirdCall.SoundType) {
        players.remove(soundType)?.also {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
            }
            it.release()
        }
    }

    fun release() {
        players.keys.forEach { stopSound(it) }
    }
}
