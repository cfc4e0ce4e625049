/*
 * Plays one URL at a time through a fresh MediaPlayer that prepare() builds asynchronously,
 * releasing the previous one first. setState is the only place that writes the state and the play
 * intent; it restarts a half-second main-looper tick only while the player is ready and meant to
 * play, and that tick pushes position, duration and buffer to the listeners. A zero duration at
 * prepare marks a live stream, and seeking in one reconnects with a new shift instead of seeking
 * the MediaPlayer. Errors reach the callbacks first, then stop() releases everything and reports
 * IDLE.
 */
package com.calravel.pra.player

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.core.net.toUri
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The Player over android.media.MediaPlayer. Media without a duration plays in live mode: the timeline is the rewind
 * window [LIVE_WINDOW_MS], all of it available, with the live head at its end.
 */
@Singleton
class PlayerImpl @Inject constructor() : Player {
    /**
     * The tick is posted on the main looper, so the listeners are called on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered sets: a callback added twice is held once, and events go out in
     * registration order.
     */
    private val callbacks = linkedSetOf<Player.Callback>()
    private val listeners = linkedSetOf<Player.OnTimelineChangeListener>()
    private var mp: MediaPlayer? = null
    private var shift = 0
    /**
     * These MIN_VALUE sentinels make the first tick after a reset flag every value as changed.
     */
    private var lastPosition = Long.MIN_VALUE
    private var lastDuration = Long.MIN_VALUE
    private var lastBuffered = Long.MIN_VALUE

    override var url: String? = null
        private set
    override var playbackState = PlaybackState.IDLE
        private set
    override var playWhenReady = false
        private set
    override var duration = 0L
        private set
    override var isLiveMode = false
        private set
    /**
     * Pausing keeps READY, so a paused player still counts as started.
     */
    override val isStarted get() = playbackState == PlaybackState.READY
    /**
     * Live example: shift 90 gives 1,800,000 − 90,000 = 1,710,000 ms; outside live mode it is the
     * MediaPlayer position while ready, otherwise 0.
     */
    override val position
        get() = if (isLiveMode) duration - shift * 1000L else if (isStarted) mp!!.currentPosition.toLong() else 0L
    /**
     * Milliseconds buffered, derived from the buffering percent; in live mode the whole window.
     */
    var bufferDuration = 0L
        private set
    /**
     * Null from prepare() until the first buffering update or a live prepare; after that it equals
     * bufferDuration.
     */
    override var availableSeekDuration: Long? = null
        private set

    private val tick = object : Runnable {
        override fun run() {
            // Schedules the next run before doing the work; setState and release remove it when
            // reporting should stop.
            handler.postDelayed(this, TICK_MS)
            val p = position
            val d = duration
            val b = bufferDuration
            // Iterating over a copy lets a listener unregister itself during the call without a
            // ConcurrentModificationException.
            listeners.toList().forEach { it.onTimelineChanged(p, p != lastPosition, d, d != lastDuration, b, b != lastBuffered) }
            lastPosition = p
            lastDuration = d
            lastBuffered = b
        }
    }

    override fun play(url: String) {
        // Resume case: same URL, prepared and paused, so the existing MediaPlayer continues; a new
        // URL, an ENDED or IDLE player and a playing one all re-prepare.
        if (url == this.url && isStarted && !playWhenReady) {
            mp!!.start()
            setState(PlaybackState.READY, true)
        } else {
            this.url = url
            // A fresh play starts at the live head, and live mode is detected again on prepare.
            shift = 0
            isLiveMode = false
            prepare()
        }
    }

    override fun pause() {
        // Only a ready player pauses; during PREPARING or IDLE the call is ignored.
        if (isStarted) {
            mp!!.pause()
            setState(PlaybackState.READY, false)
        }
    }

    override fun stop() {
        release()
        setState(PlaybackState.IDLE, false)
    }

    /**
     * In live mode a target in the window shifts the stream to (window − target) whole seconds behind the head and
     * prepares it again with the shift as [SHIFT_PARAM]; a target that keeps the shift does nothing.
     */
    override fun seekTo(ms: Long) {
        if (isLiveMode) {
            // Example: window 1,800,000 and ms 1,710,500 give 89,500 / 1000 = 89 seconds; a target
            // past the head goes negative and clamps to 0.
            val target = ((duration - ms) / 1000).toInt().coerceAtLeast(0)
            if (target == shift) return
            shift = target
            // Callbacks hear the new shift before the reconnect moves the state to PREPARING.
            callbacks.toList().forEach { it.onSgRewindShiftChanged(shift) }
            prepare()
        } else if (isStarted) {
            // Outside live mode, seeks made before the player is ready are dropped.
            mp!!.seekTo(ms.toInt())
        }
    }

    override fun registerOnTimelineChangeListener(listener: Player.OnTimelineChangeListener) {
        listeners.add(listener)
        // The reset makes the next tick flag everything as changed, so the new listener gets a
        // full first snapshot; the listeners already registered also see the flags set.
        lastPosition = Long.MIN_VALUE
        lastDuration = Long.MIN_VALUE
        lastBuffered = Long.MIN_VALUE
    }

    override fun unregisterOnTimelineChangeListener(listener: Player.OnTimelineChangeListener) {
        listeners.remove(listener)
    }

    override fun addCallback(callback: Player.Callback) {
        callbacks.add(callback)
    }

    override fun removeCallback(callback: Player.Callback) {
        callbacks.remove(callback)
    }

    private fun prepare() {
        // Drops any previous MediaPlayer and stops the tick before building a new one.
        release()
        bufferDuration = 0
        availableSeekDuration = null
        // PREPARING with play intent true; no tick runs because isStarted is false.
        setState(PlaybackState.PREPARING, true)
        val m = MediaPlayer()
        mp = m
        m.setOnPreparedListener {
            // A negative duration is clamped to 0, and 0 selects live mode.
            duration = m.duration.toLong().coerceAtLeast(0)
            isLiveMode = duration == 0L
            if (isLiveMode) {
                // In live mode the timeline is the fixed window, fully buffered and seekable.
                duration = LIVE_WINDOW_MS
                bufferDuration = duration
                availableSeekDuration = duration
            }
            // Playback starts as soon as preparation ends; setState(READY, true) then starts the
            // tick.
            m.start()
            setState(PlaybackState.READY, true)
        }
        // ENDED with play intent false stops the tick; a later play() of the same URL prepares it
        // again.
        m.setOnCompletionListener { setState(PlaybackState.ENDED, false) }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        m.setOnErrorListener { _, what, extra -> fail(SbtPlayerException("MediaPlayer error $what/$extra")); true }
        m.setOnBufferingUpdateListener { _, percent ->
            if (!isLiveMode) {
                // Example: duration 200,000 ms at 45% gives 90,000 ms.
                bufferDuration = duration * percent / 100
                availableSeekDuration = bufferDuration
            }
        }
        try {
            // With a shift the URL gains the query parameter, for example shift=89; at 0 the plain
            // URL is used.
            val source = if (shift > 0) url!!.toUri().buildUpon().appendQueryParameter(SHIFT_PARAM, "$shift").toString() else url
            m.setDataSource(source)
            m.prepareAsync()
        } catch (e: Exception) {
            // Synchronous failures from setDataSource or prepareAsync take the same path as
            // asynchronous errors.
            fail(SbtPlayerException(e.message, e))
        }
    }

    private fun fail(error: SbtPlayerException) {
        // Copies the set so that callbacks may remove themselves; stop() then releases the player
        // and reports IDLE.
        callbacks.toList().forEach { it.onError(error) }
        stop()
    }

    private fun release() {
        handler.removeCallbacks(tick)
        // Nulling mp keeps a released player from being reached again.
        mp?.release()
        mp = null
    }

    private fun setState(state: PlaybackState, playWhenReady: Boolean) {
        playbackState = state
        this.playWhenReady = playWhenReady
        // The tick is always removed first, so the post below never leaves two ticks queued.
        handler.removeCallbacks(tick)
        // Reports run only while the player is ready and playing; pausing, preparing, ending and
        // stopping all halt them.
        if (isStarted && playWhenReady) handler.postDelayed(tick, TICK_MS)
        // Copies the set so that callbacks may remove themselves.
        callbacks.toList().forEach { it.onPlayerStateChanged(state, playWhenReady) }
    }

    private companion object {
        /**
         * Interval between timeline snapshots, in milliseconds.
         */
        const val TICK_MS = 500L

        /** The live rewind window: 30 minutes. */
        const val LIVE_WINDOW_MS = 30 * 60_000L

        /** The query parameter that hands the stream server the shift behind the live head, in seconds. */
        const val SHIFT_PARAM = "shift"
    }
}

@Module
@InstallIn(SingletonComponent::class)
interface PlayerModule {
    @Binds
    fun player(impl: PlayerImpl): Player
}
