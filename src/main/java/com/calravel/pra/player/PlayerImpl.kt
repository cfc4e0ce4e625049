package com.calravel.pra.player

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton

/** The Player over android.media.MediaPlayer; media without a duration plays in live mode. */
@Singleton
class PlayerImpl @Inject constructor() : Player {
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = linkedSetOf<Player.Callback>()
    private val listeners = linkedSetOf<Player.OnTimelineChangeListener>()
    private var mp: MediaPlayer? = null
    private var shift = 0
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
    override val isStarted get() = playbackState == PlaybackState.READY
    override val position
        get() = if (isLiveMode) -shift * 1000L else if (isStarted) mp!!.currentPosition.toLong() else 0L
    var bufferDuration = 0L
        private set
    override var availableSeekDuration: Long? = null
        private set

    private val tick = object : Runnable {
        override fun run() {
            handler.postDelayed(this, TICK_MS)
            val p = position
            val d = duration
            val b = bufferDuration
            listeners.toList().forEach { it.onTimelineChanged(p, p != lastPosition, d, d != lastDuration, b, b != lastBuffered) }
            lastPosition = p
            lastDuration = d
            lastBuffered = b
        }
    }

    override fun play(url: String) {
        if (url == this.url && isStarted && !playWhenReady) {
            mp!!.start()
            setState(PlaybackState.READY, true)
        } else {
            this.url = url
            shift = 0
            isLiveMode = false
            prepare()
        }
    }

    override fun pause() {
        if (isStarted) {
            mp!!.pause()
            setState(PlaybackState.READY, false)
        }
    }

    override fun stop() {
        release()
        setState(PlaybackState.IDLE, false)
    }

    /** In live mode a target behind the head (negative) shifts the stream by whole seconds and prepares it again. */
    override fun seekTo(ms: Long) {
        if (isLiveMode) {
            shift = (-ms / 1000).toInt().coerceAtLeast(0)
            callbacks.toList().forEach { it.onSgRewindShiftChanged(shift) }
            prepare()
        } else if (isStarted) {
            mp!!.seekTo(ms.toInt())
        }
    }

    override fun registerOnTimelineChangeListener(listener: Player.OnTimelineChangeListener) {
        listeners.add(listener)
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
        release()
        bufferDuration = 0
        availableSeekDuration = null
        setState(PlaybackState.PREPARING, true)
        val m = MediaPlayer()
        mp = m
        m.setOnPreparedListener {
            duration = m.duration.toLong().coerceAtLeast(0)
            isLiveMode = duration == 0L
            m.start()
            setState(PlaybackState.READY, true)
        }
        m.setOnCompletionListener { setState(PlaybackState.ENDED, false) }
        m.setOnErrorListener { _, what, extra -> fail(SbtPlayerException("MediaPlayer error $what/$extra")); true }
        m.setOnBufferingUpdateListener { _, percent ->
            bufferDuration = duration * percent / 100
            availableSeekDuration = bufferDuration
        }
        try {
            m.setDataSource(url)
            m.prepareAsync()
        } catch (e: Exception) {
            fail(SbtPlayerException(e.message, e))
        }
    }

    private fun fail(error: SbtPlayerException) {
        callbacks.toList().forEach { it.onError(error) }
        stop()
    }

    private fun release() {
        handler.removeCallbacks(tick)
        mp?.release()
        mp = null
    }

    private fun setState(state: PlaybackState, playWhenReady: Boolean) {
        playbackState = state
        this.playWhenReady = playWhenReady
        handler.removeCallbacks(tick)
        if (isStarted && playWhenReady) handler.postDelayed(tick, TICK_MS)
        callbacks.toList().forEach { it.onPlayerStateChanged(state, playWhenReady) }
    }

    private companion object {
        const val TICK_MS = 500L
    }
}

@Module
@InstallIn(SingletonComponent::class)
interface PlayerModule {
    @Binds
    fun player(impl: PlayerImpl): Player
}
