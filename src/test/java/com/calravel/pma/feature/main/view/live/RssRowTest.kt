/*
 * Tests the start screen's RSS rows against a MockWebServer serving one XML feed. It covers tile
 * contents and click targets, underwriting impression and click logs, category filter chips, the
 * news-river row's airing colours, the river adapter on its own, and recovery from a failed fetch.
 * Each test points every layout of the first station at the server before the activity starts. It
 * then polls the main looper in real time while the feeds load.
 */
package com.calravel.pma.feature.main.view.live

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.main.view.NewsRiverItemAdapter
import com.calravel.pma.feature.main.view.WebActivity
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayoutDisplayStyle
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp")
class RssRowTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server; stop() shuts
     * it down afterwards.
     */
    private val server = MockWebServer()
    /**
     * Read relative to the working directory; the same text feeds both the server and the direct
     * parse.
     */
    private val feed = File("stubs/feed/news.xml").readText()
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 5 s, idling the main looper before each check, then fails with "timed out".
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The start screen with its RSS rows' feeds served with [code]; returns the row at [pos]. */
    private fun start(pos: Int, code: Int = 200): RssHolder {
        // Responses are queued before the activity exists, so the fetches made during setup find
        // them.
        serve(code)
        // Changes the app's shared station model before the activity reads it.
        App.ctx()!!.model().stations[0].layouts.forEach { it.feedUrl = server.url("/news.xml").toString() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Casts the holder at pos, so only positions that hold RSS rows work here.
        return rows().findViewHolderForAdapterPosition(pos) as RssHolder
    }

    /** The feed of both RSS rows, answered with [code]. */
    private fun serve(code: Int = 200) = repeat(2) { server.enqueue(MockResponse().setResponseCode(code).setBody(feed)) }

    /**
     * The rows list is the first child of the content view's root.
     */
    private fun rows() = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView

    private fun grid(holder: RssHolder): RecyclerView {
        // Waits until the row's state holds parsed data before returning its grid.
        waitFor { holder.mState!!.data != null }
        return holder.itemView.findViewById(R.id.newsGridView)
    }

    private fun RecyclerView.tile(i: Int) = getChildAt(i) as RssItem

    /**
     * Clicks the tile and reads the launch arguments of the started WebActivity.
     */
    private fun opened(tile: View): WebActivity.Arguments {
        tile.performClick()
        return shadowOf(activity).nextStartedActivity.getParcelableExtra("launchArgs")!!
    }

    /**
     * Messages logged under the Analytics tag.
     */
    private fun analytics() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun rssRowShowsTilesOpensThemAndReportsItsAd() {
        val grid = grid(start(1))
        // One of the 8 items is the ad; it sits at index 1, so its configured position 2 counts
        // from one.
        assertEquals(8, grid.adapter!!.itemCount)
        assertEquals("City council approves new park", grid.tile(0).titleTextView.text.toString())
        assertEquals("News", grid.tile(0).categoryTextView.text.toString())
        assertEquals("Jazz festival lineup announced", grid.tile(2).titleTextView.text.toString())
        val params = "UnderwritingOpParams(extra=top-stories-ad, layout=Top Stories|medBox, position=2)"
        // One impression is logged for the shown ad; the layout field joins the row title and the
        // style with a bar.
        assertEquals(listOf("underwritingImpression $params"), analytics())

        val news = opened(grid.tile(0))
        assertEquals(Uri.parse("http://localhost:8765/story/1.html"), news.uri)
        // A plain story opens without the player; an item with audio opens with the player and
        // hands over its audio URL.
        assertEquals(false, news.showPlayer)
        val audio = opened(grid.tile(2))
        assertEquals(true, audio.showPlayer)
        assertEquals("http://localhost:8765/audio/1.mp3", audio.segment!!.audioUrl)
        assertEquals(Uri.parse("http://localhost:8765/ad.html"), opened(grid.tile(1)).uri)
        // Opening the ad logs a click with the same parameters.
        assertEquals("underwritingClick $params", analytics().last())

        // Once the data set is flagged as changed, a click on the still-attached tile is expected
        // to start nothing.
        grid.adapter!!.notifyDataSetChanged()
        grid.tile(0).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun filterChipNarrowsTilesAndCancellingRestoresThem() {
        val holder = start(1)
        val grid = grid(holder)
        val chips = holder.itemView.findViewById<ViewGroup>(R.id.filter).getChildAt(0) as ViewGroup
        // One chip per category, in this order.
        assertEquals(listOf("News", "Music", "Culture"), chips.children.map { (it as TextView).text.toString() }.toList())

        // Chip 1 leaves two items, which are compared sorted so their order is not checked;
        // filterPos records the chosen chip.
        chips.getChildAt(1).performClick()
        waitFor { grid.adapter!!.itemCount == 2 }
        idle()
        assertEquals(listOf("New album reviews", "Jazz festival lineup announced").sorted(),
            grid.children.map { (it as RssItem).titleTextView.text.toString() }.sorted().toList())
        assertEquals(1, holder.mState!!.filterPos)

        // Tapping the selected chip again cancels the filter: all 8 items return and filterPos
        // goes back to -1.
        chips.getChildAt(1).performClick()
        waitFor { grid.adapter!!.itemCount == 8 }
        assertEquals(-1, holder.mState!!.filterPos)
    }

    @Test
    fun newsRiverRowColoursItemsByAiringState() {
        val river = grid(start(2))
        idle()
        // The four river cards, in display order, take the expired, enabled, default and future
        // colours by airing state.
        val expected = listOf(R.color.river_card_expired_background, R.color.river_card_enabled_background,
            R.color.river_card_background, R.color.river_card_future_background).map { activity.getColor(it) }
        assertEquals(expected, river.children.map { (it.background as ColorDrawable).color }.toList())
    }

    @Test
    fun newsRiverAdapterFiltersByCategoryAndPassesClicks() {
        // Parses the raw feed directly, without the activity.
        val segments = SegmentFeed.parse(feed).segmentShortInfos
        assertEquals("http://localhost:8765/img/news2.png", segments[3].imageUrl)
        // The fourth item carries an image URL and the video flag from the feed.
        assertTrue(segments[3].hasVideo)
        var clicked: SegmentShortInfo? = null
        val adapter = NewsRiverItemAdapter(segments, StationLayoutDisplayStyle.parse("riverLeft")) { clicked = it }
        val app = App.ctx()!!
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }

        // Android's Filter runs on a worker thread, hence the wait; "Culture" leaves two items.
        adapter.filter.filter("Culture")
        waitFor { adapter.itemCount == 2 }
        // Measured 320 px wide with room for both rows, then laid out so that there are child
        // views to click.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST))
        list.layout(0, 0, 320, list.measuredHeight)
        assertEquals(2, list.childCount)
        list.getChildAt(1).performClick()
        // A click passes the row's item to the lambda; the second Culture item is the theatre
        // story.
        assertEquals("Theatre season opens", clicked!!.title)
    }

    @Test
    fun failedFeedLeavesTheRowEmptyUntilARebindLoadsIt() {
        val holder = start(1, 500)
        // Waits for two messages under the RssGridState tag before checking the row.
        waitFor { ShadowLog.getLogsForTag("RssGridState").size == 2 }
        val grid = holder.itemView.findViewById<RecyclerView>(R.id.newsGridView)
        // After a 500 response no data is kept, and the grid has no adapter and no children.
        assertNull(holder.mState!!.data)
        assertNull(grid.adapter)
        assertEquals(0, grid.childCount)

        // Queues good responses and rebinds the rows, which fetches again; the row at position 1
        // then shows all 8 items.
        serve()
        rows().adapter!!.notifyDataSetChanged()
        idle()
        assertEquals(8, grid(rows().findViewHolderForAdapterPosition(1) as RssHolder).adapter!!.itemCount)
    }
}
