/*
 * Drives the player controls fragment inside MainActivity under Robolectric, with
 * ShadowMediaPlayer standing in for the media. show() sets the static enqueued segment before
 * building the activity, so the fragment starts with that segment. play() first registers media
 * for the URL and then presses play. Simulated playback time passes only as the main looper's fake
 * clock is advanced by idle(). The tests check the seek bar, its time labels, the buffering ring
 * and error callbacks.
 */
package com.calravel.pma.feature.player

import android.os.Looper
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.player.presenter.SeekBarViewModel.SeekBarState
import com.calravel.pma.feature.player.view.PlayerControlFragment
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.pra.player.Player
import com.calravel.rbm.data.Segment
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerControlTest {
    /**
     * Used only as a ShadowMediaPlayer data-source key, so nothing is fetched from it.
     */
    private val url = "http://localhost:8765/media/item.mp3"

    /**
     * Advances the main looper's fake clock by ms and runs whatever tasks fall due. idle() with no
     * argument runs only pending tasks.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Enqueues a segment with [audioUrl] (null: nothing to play) and shows the start screen's controls. */
    private fun show(audioUrl: String?): PlayerControlFragment {
        PlayerControlHelper.Enqueuer.setEnqueuedSegment(Segment().apply { this.audioUrl = audioUrl })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() fails unless exactly one PlayerControlFragment is attached.
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<PlayerControlFragment>().single()
    }

    /** Enqueues the url with the given media, shows the controls and presses play. */
    private fun play(info: MediaInfo): PlayerControlFragment {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info)
        return show(url).apply { expanded.playPause.performClick() }
    }

    @Test
    fun onDemandItemPlaysSeeksPausesAndEnds() {
        // 90 000 ms of media with no preparation delay.
        val f = play(MediaInfo(90_000, 0))
        val e = f.expanded
        // After 30.1 s the bar counts whole seconds (max 90, progress 30). The right label shows
        // the remaining 60 s as -1:00.
        idle(30_100)
        assertTrue(e.seekBar.isEnabled)
        assertEquals(90, e.seekBar.max)
        assertEquals(30, e.seekBar.progress)
        assertEquals("0:30", e.leftText.text.toString())
        assertEquals("-1:00", e.rightText.text.toString())
        assertEquals("Pause", e.playPause.text.toString())

        e.seekBar.progress = 60
        // Setting progress does not seek by itself. The stop-tracking callback, fired by hand as
        // at the end of a drag, performs the seek to 60 s.
        shadowOf(e.seekBar).onSeekBarChangeListener.onStopTrackingTouch(e.seekBar)
        idle()
        assertEquals(60_000L, f.player.position)

        e.playPause.performClick()
        idle()
        assertEquals(SeekBarState.SEEK_BAR_STATE_PAUSED, f.viewModel.getSeekBarState().value)
        assertEquals("Play", e.playPause.text.toString())

        // Resuming at 60 s and running 31 s passes the 90 s end, so playback ends.
        e.playPause.performClick()
        idle(31_000)
        assertEquals(PlaybackState.ENDED, f.player.playbackState)
        assertFalse(e.seekBar.isEnabled)
        assertEquals("", e.rightText.text.toString())
    }

    @Test
    fun playWithNothingEnqueuedPlaysTheStationLiveAndRewinds() {
        val sources = mutableListOf<DataSource>()
        // Answers every data source and records it, so the test can see which stream URLs were
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider {
            sources += it
            // No duration: live. An event far ahead keeps the shadow from completing at once.
            MediaInfo(-1, 0).apply { scheduleEventAtOffset(Int.MAX_VALUE) { _, _ -> } }
        }
        val e = show(null).expanded
        // With no audio URL, the bar is disabled before play.
        assertFalse(e.seekBar.isEnabled)

        e.playPause.performClick()
        idle(1_000)
        assertEquals(listOf(DataSource.toDataSource("http://localhost:8765/live")), sources)
        assertEquals("LIVE", e.rightText.text.toString())
        // Live playback starts at the live edge, with the bar at its maximum.
        assertEquals(e.seekBar.max, e.seekBar.progress)

        // 90 s behind the edge becomes shift=90 and a -1:30 label.
        e.seekBar.progress = e.seekBar.max - 90
        repeat(2) { shadowOf(e.seekBar).onSeekBarChangeListener.onStopTrackingTouch(e.seekBar) }
        idle(1_000)
        assertEquals("-1:30", e.rightText.text.toString())
        // The second touch keeps the shift: the stream is prepared once more, not twice.
        assertEquals(DataSource.toDataSource("http://localhost:8765/live?shift=90"), sources.drop(1).single())
    }

    @Test
    fun bufferingRingAdvancesWhilePreparingOnly() {
        // A 2 000 ms preparation delay keeps the player PREPARING until the fake clock passes it.
        val f = play(MediaInfo(90_000, 2_000))
        val ring = f.expanded.holoCircularBufferProgress
        assertEquals(PlaybackState.PREPARING, f.player.playbackState)
        waitAndIdle()
        assertTrue(ring.getProgress() > 0f)

        idle(2_000)
        assertEquals(PlaybackState.READY, f.player.playbackState)
        waitAndIdle()
        // Once READY, the ring goes back to 0.
        assertEquals(0f, ring.getProgress())
    }

    @Test
    fun failureReachesOnErrorAndStops() {
        // Makes setting this data source throw, so each press of play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("gone"))
        val errors = mutableListOf<SbtPlayerException>()
        val f = play(MediaInfo())
        // The press inside play() has already failed, leaving the player IDLE.
        assertEquals(PlaybackState.IDLE, f.player.playbackState)
        // Added after that first failure, so only the next press's error is recorded.
        f.player.addCallback(object : Player.Callback() {
            override fun onError(error: SbtPlayerException) {
                errors += error
            }
        })
        f.expanded.playPause.performClick()
        // Checked without idling, so the error reaches onError during the click itself.
        assertEquals("gone", errors.single().message)
        assertEquals("Play", f.expanded.playPause.text.toString())
        assertFalse(f.expanded.seekBar.isEnabled)
    }

    /**
     * Sleeps 400 ms of real time before idling, so work timed by the wall clock rather than the
     * looper's fake clock gets to run.
     */
    private fun waitAndIdle() {
        Thread.sleep(400)
        idle()
    }
}
