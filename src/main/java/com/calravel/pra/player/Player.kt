/*
 * Declares the audio player the app drives by URL, with playback state, position and duration read
 * back as properties and seeks given in milliseconds. Timeline listeners and Callback objects are
 * registered and removed in pairs, and they receive changes pushed from the player instead of
 * polling its properties.
 */
package com.calravel.pra.player

import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException

/** The app's audio player. In live mode the timeline is a rewind window, the live head at its end. */
interface Player {
    val isLiveMode: Boolean
    val position: Long
    val duration: Long
    val isStarted: Boolean
    val availableSeekDuration: Long?
    val url: String?
    val playbackState: PlaybackState
    val playWhenReady: Boolean

    fun play(url: String)
    fun pause()
    fun stop()
    fun seekTo(ms: Long)
    fun registerOnTimelineChangeListener(listener: OnTimelineChangeListener)
    fun unregisterOnTimelineChangeListener(listener: OnTimelineChangeListener)
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)

    fun interface OnTimelineChangeListener {
        fun onTimelineChanged(
            position: Long, positionChanged: Boolean,
            duration: Long, durationChanged: Boolean,
            bufferedDuration: Long, bufferedDurationChanged: Boolean,
        )
    }

    /**
     * Every hook has an empty body, so a subclass overrides only the events it needs.
     */
    open class Callback {
        open fun onPlayerStateChanged(state: PlaybackState, playWhenReady: Boolean) {}
        open fun onError(error: SbtPlayerException) {}
        open fun onSgRewindShiftChanged(shift: Int) {}
    }
}
