/*
 * Binds the player control layout to the injected Player and a SeekBarViewModel. The button
 * changes playback, LiveData from the view model drives the seek bar and its labels, and a player
 * callback re-renders the button and buffering ring on each state change. Everything that listens
 * starts in onStart and is torn down in onStop: the view model's listening, the callback, the
 * buffering ring, the song load and the pending song reload. The now-playing line comes from
 * DataLoader and schedules its own reload for the moment the current song ends.
 */
package com.calravel.pma.feature.player.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.calravel.R
import com.calravel.commons.extension.androidx.core.requireViewByIdCompat
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.DataLoader
import com.calravel.pma.feature.player.presenter.SeekBarViewModel
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.SeekBarState
import com.calravel.pra.player.Player
import com.calravel.stubs.HoloCircularProgressBar
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Provider
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * The player controls: play/pause (the enqueued segment, else the selected station's live stream), the seek bar with
 * its labels, the buffering ring and the station's current song.
 */
@AndroidEntryPoint(Fragment::class)
class PlayerControlFragment : Hilt_PlayerControlFragment(R.layout.fragment_player_control) {
    @Inject
    lateinit var player: Player

    @Inject
    lateinit var selectedChannelIdRepo: SelectedChannelIdRepo

    @Inject
    lateinit var viewModelProvider: Provider<SeekBarViewModel>

    /**
     * The view model comes from the Hilt provider through a factory. viewModels scopes it to this
     * fragment, so it survives configuration changes.
     */
    val viewModel: SeekBarViewModel by viewModels { viewModelFactory { initializer { viewModelProvider.get() } } }

    /**
     * Set in onViewCreated. render, stopBuffering and loadSong read it, and they are reached only
     * from onStart, onStop and player callbacks, which come after the view exists.
     */
    lateinit var expanded: Expanded
        private set

    private var buffering: Disposable? = null
    /**
     * True while the user drags the thumb, so position updates don't pull it away from the finger.
     */
    private var seeking = false
    private var songLoad: Disposable? = null
    private val handler = Handler(Looper.getMainLooper())
    private val reloadSong = Runnable { loadSong() }
    /**
     * Delivers Rx results on the main thread so subscribers can touch views. It calls
     * requireContext, so it is valid only while the fragment is attached.
     */
    private val mainThread get() = Schedulers.from(ContextCompat.getMainExecutor(requireContext()))

    class Expanded(view: View) {
        val holoCircularBufferProgress: HoloCircularProgressBar = view.requireViewByIdCompat(R.id.holoCircularBufferProgress)
        val playPause: Button = view.requireViewByIdCompat(R.id.playPause)
        val seekBar: SeekBar = view.requireViewByIdCompat(R.id.seekBar)
        val leftText: TextView = view.requireViewByIdCompat(R.id.leftText)
        val rightText: TextView = view.requireViewByIdCompat(R.id.rightText)
        val nowPlaying: TextView = view.requireViewByIdCompat(R.id.nowPlaying)
    }

    private val callback = object : Player.Callback() {
        // Every playback state change redraws the button and starts or stops the buffering ring.
        override fun onPlayerStateChanged(state: PlaybackState, playWhenReady: Boolean) = render()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val e = Expanded(view)
        expanded = e
        e.playPause.setOnClickListener {
            // A press while playing pauses, and a press while preparing stops the load. Otherwise
            // it plays the enqueued segment's audio, falling back to the selected station's
            // stream. If both URLs are null, nothing happens.
            when {
                player.isStarted && player.playWhenReady -> player.pause()
                player.playbackState == PlaybackState.PREPARING -> player.stop()
                else -> (PlayerControlHelper.Enqueuer.enqueuedSegment?.audioUrl
                    ?: selectedChannelIdRepo.selectedStation.streamUrl)?.let(player::play)
            }
        }
        // Disabled until the player reports a state.
        e.seekBar.isEnabled = false
        e.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // A seek is sent only when the finger lifts, as the bar's progress in seconds.
                viewModel.onUserSeekTo(SeekBarViewModel.Seconds(seekBar.progress))
            }
        })
        val owner = viewLifecycleOwner
        viewModel.getSeekBarState().observe(owner) { e.seekBar.isEnabled = it != SeekBarState.SEEK_BAR_STATE_DISABLED }
        viewModel.getSeekMaxPos().observe(owner) { e.seekBar.max = it.value }
        // Position updates are ignored while dragging. The next one after release moves the thumb
        // again.
        viewModel.getSeekCurrentPos().observe(owner) { if (!seeking) e.seekBar.progress = it.value }
        viewModel.getSeekAvailablePos().observe(owner) { e.seekBar.secondaryProgress = it.value }
        viewModel.getLeftText().observe(owner) { e.leftText.text = it }
        viewModel.getRightText().observe(owner) { e.rightText.text = it }
    }

    override fun onStart() {
        super.onStart()
        viewModel.startListen()
        player.addCallback(callback)
        // A player that was already running before this start would send no new state, so the view
        // model is told directly.
        if (player.isStarted) viewModel.onPlayerReady(player.playWhenReady)
        render()
        loadSong()
    }

    override fun onStop() {
        viewModel.stopListen()
        player.removeCallback(callback)
        // Stops the ring and resets it to zero, so it does not keep ticking while the fragment is
        // stopped.
        stopBuffering()
        songLoad?.dispose()
        // Removes a pending reload, so no song load starts while the fragment is stopped.
        handler.removeCallbacks(reloadSong)
        super.onStop()
    }

    /** Shows the selected station's current song ("title — artist") and loads again when it ends. */
    private fun loadSong() {
        val station = selectedChannelIdRepo.selectedStation
        // Stations without a display live stream format load no song, and the previous text stays.
        if (station.displayLiveStreamFormat == null) return
        // On failure the now-playing line is cleared.
        songLoad = DataLoader(station, SONG_CACHE_LIFESPAN).load().observeOn(mainThread).subscribe({ events ->
            val song = events.firstOrNull()
            // Shows "title — artist", or just whichever one is present. With no events the text is
            // null.
            expanded.nowPlaying.text = song?.value?.run { listOfNotNull(title, artist).joinToString(" — ") }
            // The delay is the time left until the song ends: an end 90 s away reloads after 90000
            // ms. An end already past gives a negative delay, which Handler treats as zero.
            song?.let { handler.postDelayed(reloadSong, Duration.between(Instant.now(), it.interval.end).toMillis()) }
        }, { expanded.nowPlaying.text = null })
    }

    /** Shows the button's word and runs the buffering ring while the player prepares. */
    private fun render() {
        val preparing = player.playbackState == PlaybackState.PREPARING
        // Preparing counts as playing, so the button shows pause, and pressing it stops the
        // preparation.
        val playing = preparing || player.isStarted && player.playWhenReady
        expanded.playPause.setText(if (playing) R.string.player_control_pause else R.string.player_control_play)
        if (!preparing) {
            stopBuffering()
        } else if (buffering == null) {
            // Ticks every RING_TICK_MS milliseconds and is observed on the main thread until
            // stopBuffering disposes it.
            buffering = Observable.interval(RING_TICK_MS, TimeUnit.MILLISECONDS)
                .observeOn(mainThread)
                .subscribe(BufferProgressConsumer(AtomicInteger(), 1, RING_TICKS, this))
        }
    }

    private fun stopBuffering() {
        buffering?.dispose()
        buffering = null
        expanded.holoCircularBufferProgress.setProgress(0f)
    }

    private companion object {
        const val RING_TICK_MS = 100L
        const val RING_TICKS = 50
        /**
         * Passed to DataLoader on each song load.
         */
        val SONG_CACHE_LIFESPAN: Duration = Duration.ofHours(1)
    }
}
