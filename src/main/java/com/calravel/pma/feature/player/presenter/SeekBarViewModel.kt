/*
 * Turns the player's timeline and playback-state events into LiveData for a seek bar: the bar
 * state, the current, maximum and available positions in whole seconds, and the left and right
 * texts. startListen subscribes a timeline listener and a player callback, and stopListen removes
 * both. READY, IDLE, ENDED and error callbacks drive goPlay, goPause and goStop, which set the bar
 * state and refresh or reset the positions. goPlay also registers the timeline listener again
 * while listening is on. A companion flag, set by rewind-shift callbacks and shared by every
 * instance, decides whether the right text shows an offset after play and whether it is kept on
 * stop.
 */
package com.calravel.pma.feature.player.presenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException
import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo
import com.calravel.pma.feature.player.interactor.CanSeekCurrentLiveContentUseCase
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.Seconds.Companion.asMillisToSeconds
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.Seconds.Companion.toMillis
import com.calravel.pra.player.Player
import com.calravel.pra.player.PlayerImpl
import javax.inject.Inject
import kotlin.jvm.JvmInline

class SeekBarViewModel @Inject constructor(
    private val player: Player,
    channelIdRepo: SelectedChannelIdRepo,
    configRepo: ConfigurationRepo,
) : ViewModel() {

    /**
     * goStop sets DISABLED, goPause sets PAUSED and goPlay sets ENABLED.
     */
    enum class SeekBarState {
        SEEK_BAR_STATE_DISABLED,
        SEEK_BAR_STATE_PAUSED,
        SEEK_BAR_STATE_ENABLED
    }


    fun getSeekBarState() = seekBarState
    fun getSeekCurrentPos() = seekCurrentPos
    fun getSeekMaxPos() = seekMaxPos
    fun getSeekAvailablePos() = seekAvailablePos

    /**
     * text on the right ( info about remaining time)
     */
    fun getRightText() = rightText

    /**
     * text on the left ( info about elapsed time)
     */
    fun getLeftText() = leftText

    fun getSeekTextColor() = seekTextColor

    /**
     * True only in live mode with position under 5000 ms: 4999 gives true and 5000 gives false.
     */
    fun isAtHeadOfLive() =
        player.isLiveMode && player.position < TIME_TO_LIVE_HEAD_ACCURACY


    /**
     * The flag is set before the conditional registration, so a player that has not started yet
     * gets the listener later, from goPlay on READY.
     */
    fun startListen() {
        listenToTimelineChange = true
        if (player.isStarted) {
            player.registerOnTimelineChangeListener(onTimelineChangeListener)
        }
        player.addCallback(playerCallbacks)
    }

    /**
     * Clearing the flag stops later goPlay and onPlayerIdleOrEnded calls from registering or
     * unregistering the listener.
     */
    fun stopListen() {
        listenToTimelineChange = false
        player.unregisterOnTimelineChangeListener(onTimelineChangeListener)
        player.removeCallback(playerCallbacks)
    }

    /**
     * Seconds(90) is sent as 90000 ms.
     */
    fun onUserSeekTo(sec: Seconds) {
        player.seekTo(sec.toMillis())
    }

    /**
     * Read by goPlay and onPlayerIdleOrEnded to decide whether to register or unregister the
     * timeline listener.
     */
    private var listenToTimelineChange = false

    private val seekBarState = MutableLiveData<SeekBarState>()
    private val seekCurrentPos = MutableLiveData<Seconds>()
    private val seekMaxPos = MutableLiveData<Seconds>()
    private val seekAvailablePos = MutableLiveData<Seconds>()
    private val rightText = MutableLiveData<CharSequence>()
    private val leftText = MutableLiveData<CharSequence>()
    private val seekTextColor = MutableLiveData<Int>()


    /**
     * Each value is converted from milliseconds and published only when its changed flag is set,
     * so unchanged values cause no LiveData update.
     */
    private val onTimelineChangeListener = Player.OnTimelineChangeListener { position, positionChanged,
                                                                            duration, durationChanged,
                                                                            bufferedDuration, bufferedDurationChanged ->

        if (!CanSeekCurrentLiveContentUseCase.isPlayingHls(player)) {
            if (positionChanged) {
                seekCurrentPos.value = position.asMillisToSeconds()
            }

            if (durationChanged) {
                seekMaxPos.value = duration.asMillisToSeconds()
            }

            if (bufferedDurationChanged) {
                seekAvailablePos.value = bufferedDuration.asMillisToSeconds()
            }

            if (bufferedDurationChanged || positionChanged) {
                // Live: position 2000 and buffered 10000 give -8000, which fmtRightText formats as
                // -8 s. Otherwise, position 30000 and duration 120000 give -90000, which is -90 s.
                val timeRemaining: Long =
                    if (player.isLiveMode) {
                        position - bufferedDuration
                    } else {
                        if (player.isStarted) {
                            // Outside live mode, a started player's available position is the full
                            // duration.
                            seekAvailablePos.value = player.duration.asMillisToSeconds()
                        }
                        val timeToEnd = position - duration
                        leftText.value = ChainFormatter.format(position.asMillisToSeconds().value)
                        timeToEnd
                    }

                rightText.value = fmtRightText(timeRemaining)
            }

        } else {
            // For HLS, the bar is pinned at one second with no left text, and the right text comes
            // from fmtRightText(0).
            seekCurrentPos.value = Seconds(1)
            seekMaxPos.value = Seconds(1)
            seekAvailablePos.value = Seconds(1)
            leftText.value = null
            rightText.value = fmtRightText(0)
        }
    }

    private val playerCallbacks = object : Player.Callback() {
        override fun onPlayerStateChanged(state: PlaybackState, playWhenReady: Boolean) {
            when (state) {
                // PREPARING changes nothing.
                PlaybackState.PREPARING -> {
                }
                PlaybackState.READY -> onPlayerReady(playWhenReady)
                PlaybackState.IDLE, PlaybackState.ENDED -> onPlayerIdleOrEnded()
            }
        }

        override fun onError(error: SbtPlayerException) {
            onPlayerError()
        }

        override fun onSgRewindShiftChanged(shift: Int) {
            // Any nonzero shift sets the shared flag, which goPlay consumes and goStop reads.
            sgRewindSeekingFlag = shift != 0
        }
    }


    internal fun onPlayerReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            goPlay()
        } else {
            goPause()
        }
    }

    /**
     * Unregisters only while listening, then disables the bar.
     */
    internal fun onPlayerIdleOrEnded() {
        if (listenToTimelineChange) {
            player.unregisterOnTimelineChangeListener(onTimelineChangeListener)
        }
        goStop()
    }

    internal fun onPlayerError() {
        // Cleared before goStop so that the right text is blanked on error.
        sgRewindSeekingFlag = false
        goStop()
    }

    fun setListenToTimelineChange(b: Boolean) {
        listenToTimelineChange = b
    }

    private fun goPlay() {
        if (player.isLiveMode) {
            seekMaxPos.setValue(player.duration.asMillisToSeconds())
            // The available position is updated only when the player reports a non-null seek
            // duration.
            player.availableSeekDuration?.let { bufferedDuration ->
                seekAvailablePos.setValue(bufferedDuration.asMillisToSeconds())
            }
            leftText.setValue(null)
            // The flag is used once. The text is position minus PlayerImpl.bufferDuration, or
            // minus 0 for any other Player.
            if (sgRewindSeekingFlag) {
                sgRewindSeekingFlag = false
                rightText.setValue(
                    fmtRightText(
                        player.position - ((player as? PlayerImpl)?.bufferDuration
                            ?: 0L),
                    ),
                )
            } else {
                rightText.setValue(
                    fmtRightText(
                        0,
                    ),
                )
            }
        } else {
            seekMaxPos.setValue(player.duration.asMillisToSeconds())
        }

        if (listenToTimelineChange) {
            player.registerOnTimelineChangeListener(onTimelineChangeListener)
        }

        seekBarState.setValue(SeekBarState.SEEK_BAR_STATE_ENABLED)
    }

    private fun goPause() {
        seekBarState.setValue(SeekBarState.SEEK_BAR_STATE_PAUSED)
    }

    private fun goStop() {
        seekBarState.setValue(SeekBarState.SEEK_BAR_STATE_DISABLED)
        // After a rewind shift, the last right text stays on screen.
        if (!sgRewindSeekingFlag) {
            rightText.setValue("")
        }
        seekCurrentPos.setValue(Seconds(0))

        // Live mode zeroes every position, while other content only loses its left text.
        if (player.isLiveMode) {
            seekAvailablePos.setValue(Seconds(0))
            seekMaxPos.setValue(Seconds(0))
        } else {
            leftText.setValue(null)
        }
    }

    private fun fmtRightText(remainingTime: Long): String {
        // Live mode with remainingTime from -5000 to 5000 inclusive gives the live label. -4000
        // gives the label, and -6000 is formatted as -6 s.
        val isCloseToHeadOfLiveListen =
            player.isLiveMode && remainingTime.let { it >= -TIME_TO_LIVE_HEAD_ACCURACY && it < TIME_TO_LIVE_HEAD_ACCURACY + 1 }
        return if (isCloseToHeadOfLiveListen) {
            // The !! throws a NullPointerException if App.ctx() returns null.
            App.ctx()!!.getString(R.string.player_control_live)
        } else {
            ChainFormatter.format(remainingTime.asMillisToSeconds().value)
        }
    }

    @JvmInline
    value class Seconds(val value: Int) : Comparable<Seconds> {

        override fun compareTo(other: Seconds) = value.compareTo(other.value)

        operator fun unaryMinus() = Seconds(-value)

        companion object {
            // Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
            fun Long.asMillisToSeconds() = Seconds((this / 1000).toInt())

            fun Seconds.toMillis() = value * 1000L
        }
    }

    companion object {
        const val TIME_TO_LIVE_HEAD_ACCURACY = 5000L //ms
        /**
         * A companion var, so the value is shared across every SeekBarViewModel instance.
         */
        var sgRewindSeekingFlag: Boolean = false
    }

}
