/*
 * Drives the start screen's favorites row end to end. It adds two programs through the favorites
 * picker, checks that they are stored in adding order, and opens each one with the expected screen
 * and metrics. It then removes one through the row's button. The picker is built as its own
 * activity from the captured intent, and afterwards the main activity is cycled from pause to
 * resume so the row shows the change.
 */
package com.calravel.pma.feature.main.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.favorites.FavoriteManager
import com.calravel.pma.feature.favorites.view.FavoriteSelectActivity
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity
import com.calravel.pma.feature.main.view.ondemand.ProgramScreenMetricsBundle
import com.calravel.pma.feature.pbs.mm.ui.ShowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One controller per test, kept so that choose() can cycle the activity's lifecycle.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = main.get()

    private fun grid(): RecyclerView {
        // Runs pending main-looper work first, so the grid reflects the latest changes.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.grid)
    }

    /**
     * Pops the next started intent and checks its target class; if no intent was started, the test
     * fails at the !!.
     */
    private fun next(cls: Class<*>) = shadowOf(activity).nextStartedActivity.also {
        assertEquals(cls.name, it.component!!.className)
    }

    /**
     * Unchecked cast of the content view's first child; a wrong type fails where the result is
     * used.
     */
    private fun <T : View> content(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as T

    /** Opens the favorites screen of [intent], taps [title] there and comes back to the start screen. */
    private fun choose(intent: Intent, title: String) {
        val screen = Robolectric.buildActivity(FavoriteSelectActivity::class.java, intent).setup().get()
        val list = content<ListView>(screen)
        // Clicks the first entry whose adapter item equals the title; first() throws when nothing
        // matches.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == title }, 0)
        assertTrue(screen.isFinishing)
        main.pause().stop().restart().resume()
    }

    @Test
    fun favoritesRowAddsOpensAndManagesFavorites() {
        assertEquals("Calravel Radio", activity.title)
        // With no favorites the row has a single tile, which opens the picker; each added favorite
        // goes before it, so the picker tile moves from index 0 to 1 and then to 2.
        assertEquals(1, grid().childCount)

        grid().getChildAt(0).performClick()
        choose(next(FavoriteSelectActivity::class.java), "Jazz Nights")
        grid().getChildAt(1).performClick()
        choose(next(FavoriteSelectActivity::class.java), "Morning Edition")
        assertEquals(3, grid().childCount)
        // The stored order matches the order in which the favorites were added.
        val station = App.ctx()!!.model().stations[0]
        assertEquals(listOf("Jazz Nights", "Morning Edition"),
            FavoriteManager(activity, station).getFavorites().map { it.program.title })

        // Jazz Nights opens ShowActivity with its showId, while Morning Edition opens program
        // details.
        grid().getChildAt(0).performClick()
        val show = next(ShowActivity::class.java)
        assertEquals(ShowActivity.MetricsBundle.create(1, "Calravel Radio"), show.getSerializableExtra("metrics"))
        assertEquals("jazz-nights", show.getStringExtra("showId"))
        // Building the show screen from the captured intent checks that it renders the show's
        // title.
        val screen = Robolectric.buildActivity(ShowActivity::class.java, show).setup().get()
        assertEquals("Jazz Nights", content<TextView>(screen).text)
        grid().getChildAt(1).performClick()
        assertEquals(ProgramScreenMetricsBundle.create(1, "Calravel Radio"),
            next(ProgramDetailsActivity::class.java).getSerializableExtra("metrics"))

        // Choosing an existing favorite again removes it, leaving one favorite and the picker
        // tile.
        activity.findViewById<View>(R.id.button).performClick()
        choose(next(FavoriteSelectActivity::class.java), "Jazz Nights")
        assertEquals(2, grid().childCount)
    }
}
