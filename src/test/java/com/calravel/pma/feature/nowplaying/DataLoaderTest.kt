/*
 * Tests DataLoader against canned responses from a MockWebServer, and checks that the start
 * screen's now-playing line follows what the loader returns. station() queues the bodies and
 * builds a Station pointing at the server; load() then runs a fresh DataLoader and blocks for its
 * result. Because the server answers requests in the order bodies were queued, requestCount shows
 * whether a load hit the network or was answered from the cache. The cache lives in the app's
 * cacheDb, keyed by the station URL, so it carries over from one DataLoader instance to the next.
 */
package com.calravel.pma.feature.nowplaying

import android.os.Looper
import android.widget.TextView
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.main.view.MainActivity
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.DataLoader
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Station
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataLoaderTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own server, which
     * tearDown shuts down.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each body answers one request, in the order given. The -8 matches the ZoneOffset.ofHours(-8)
     * that the tests use to build local times.
     */
    private fun station(format: NpDataFormat, mapping: String?, vararg bodies: String): Station {
        bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
        return Station(1, "S", -8, server.url("/np").toString(), format, mapping, "small4x3", emptyList(), emptyList())
    }

    /**
     * blockingGet waits for the Single and rethrows its error, so a failing load fails the calling
     * test.
     */
    private fun load(s: Station, lifespan: Duration = Duration.ofHours(1)): List<SongEvent> =
        DataLoader(s, lifespan).load().blockingGet()

    @Test
    fun startScreenShowsTheSongAndTheNextWhenItEnds() {
        server.enqueue(MockResponse().setBody(File("stubs/feed/nowplaying.json").readText()))
        server.enqueue(MockResponse().setBody("""{"song": {"title": "Blue in Green"}}"""))
        // Set before the activity is built, so the screen's first fetch goes to the mock server.
        App.ctx()!!.model().stations[0].displayLiveStreamUrl = server.url("/np").toString()
        val line = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<TextView>(R.id.nowPlaying)
        showsSoon(line, "Take Five — The Dave Brubeck Quartet")
        // takeRequest returns the first recorded request, which is the screen's initial fetch.
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Accept"))
        // Advancing the main looper's fake clock by 14 s still makes no second request. One more
        // second brings the second body and its song.
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.SECONDS)
        assertEquals(1, server.requestCount)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        showsSoon(line, "Blue in Green")
    }

    /**
     * Polls because the result arrives asynchronously. Each pass idles the main looper so the
     * posted update reaches the view, and the check fails with the current text after 5 s of real
     * time.
     */
    private fun showsSoon(line: TextView, text: String) {
        val end = System.currentTimeMillis() + 5000
        while (line.text.toString() != text) {
            check(System.currentTimeMillis() < end) { "shows \"${line.text}\", not \"$text\"" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun xmlDailyListIsOrderedAndPastSongsAreDropped() {
        // Truncated to whole seconds so the printed instants parse back to values equal to now.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        // A dateless local time 60 s ago at the station's offset, so "Now" has already started but
        // is not past.
        val local = LocalDateTime.ofInstant(now.minusSeconds(60), ZoneOffset.ofHours(-8))
        val xml = """<playlist>
            <song title="Next"><start>${now.plusSeconds(600)}</start><end>${now.plusSeconds(900)}</end></song>
            <song title="Old" date="2000-01-01"><start>10:00:00</start><end>10:04:00</end></song>
            <song title="Now"><start>$local</start></song>
        </playlist>"""
        // Mapping keys name paths, and "@" reads an attribute instead of a child element.
        val events = load(station(NpDataFormat.MAPPING_DAILY_XML,
            "items=playlist/song;title=@title;playDate=@date;startTime=start;endTime=end", xml))
        // Results are sorted by start. "Old", dated 2000, is dropped as past.
        assertEquals(listOf("Now", "Next"), events.map { it.value.title })
        assertEquals(now.minusSeconds(60), events[0].interval.start)
        // "Now" has no end and still ends 240 s after its start, 420 s before "Next" starts.
        assertEquals(now.plusSeconds(180), events[0].interval.end)
        assertEquals(now.plusSeconds(900), events[1].interval.end)
    }

    @Test
    fun dailyCacheAnswersUntilItExpires() {
        val json = """{"list": {"songs": [{"t": "A", "s": "${Instant.now().plusSeconds(60)}"}]}}"""
        // The same body is queued twice, and the second is served only when the cache misses.
        val s = station(NpDataFormat.MAPPING_DAILY_JSON, "items=list/songs;title=t;startTime=s", json, json)
        assertEquals("A", load(s).single().value.title)
        assertEquals("A", load(s).single().value.title)
        assertEquals(1, server.requestCount)
        // A zero lifespan treats the cached entry as expired, forcing a second request.
        load(s, Duration.ZERO)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun composerDataNeedsNoMapping() {
        val e = load(station(NpDataFormat.NPR_COMPOSER_DATA, "", """{"song": {"title": "T"}}""")).single()
        assertEquals("T" to null, e.value.title to e.value.artist)
    }

    @Test
    fun dailySongOverMidnightEndsTheNextDay() {
        // Tomorrow at the station's offset, so the song is still in the future and not dropped.
        val date = LocalDate.now(ZoneOffset.ofHours(-8)).plusDays(1)
        val json = """[{"t": "Late", "d": "$date", "s": "23:58:00", "e": "00:02:00"}]"""
        // With no items key, the top-level JSON array is the list.
        val e = load(station(NpDataFormat.MAPPING_DAILY_JSON, "title=t;playDate=d;startTime=s;endTime=e", json)).single()
        // The 00:02 end is earlier than the 23:58 start, so it is moved to the next day: 23:58 to
        // 00:02 is 4 minutes rather than a negative span.
        assertEquals(Duration.ofMinutes(4), Duration.between(e.interval.start, e.interval.end))
    }

    @Test
    fun failedResponseFailsTheLoadAndIsNotCached() {
        val s = station(NpDataFormat.MAPPING_DAILY_JSON, "items=list/songs;title=t;startTime=s")
        // The 404 carries a parseable body, showing that the status alone fails the load.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"list": {"songs": []}}"""))
        DataLoader(s, Duration.ofHours(1)).load().test().await().assertError(IOException::class.java)
        // Nothing is stored under the station URL, the key used by the cache.
        assertNull(App.ctx()!!.cacheDb().keyValueDao().get(s.displayLiveStreamUrl!!))
    }

    @Test
    fun malformedBodyFailsTheLoadAndIsFetchedAgain() {
        val xml = """<np><song title="A"><start>${Instant.now().plusSeconds(60)}</start></song></np>"""
        // The first body is truncated XML, and the second is valid.
        val s = station(NpDataFormat.MAPPING_DAILY_XML, "items=np/song;title=@title;startTime=start", "<np><title>", xml)
        DataLoader(s, Duration.ofHours(1)).load().test().await().assertError(Exception::class.java)
        // The new load requests again and gets the second body, so the failed parse left no cache
        // entry.
        assertEquals("A", load(s).single().value.title)
    }
}
