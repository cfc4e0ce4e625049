package com.calravel.pma.feature.nowplaying

import com.calravel.App
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.DataLoader
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Station
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataLoaderTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun station(format: NpDataFormat, mapping: String?, vararg bodies: String): Station {
        bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
        return Station(1, "S", -8, server.url("/np").toString(), format, mapping, "small4x3", emptyList(), emptyList())
    }

    private fun load(s: Station, lifespan: Duration = Duration.ofHours(1)): List<SongEvent> =
        DataLoader(s, lifespan).load().blockingGet()

    @Test
    fun configuredStationShowsTheFeedSong() {
        server.enqueue(MockResponse().setBody(File("stubs/feed/nowplaying.json").readText()))
        val s = App.ctx()!!.model().stations[0].apply { displayLiveStreamUrl = server.url("/np").toString() }
        val e = load(s).single()
        assertEquals("Take Five" to "The Dave Brubeck Quartet", e.value.title to e.value.artist)
        assertEquals(Duration.ofSeconds(15), Duration.between(e.interval.start, e.interval.end))
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Accept"))
    }

    @Test
    fun xmlDailyListIsOrderedAndPastSongsAreDropped() {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val local = LocalDateTime.ofInstant(now.minusSeconds(60), ZoneOffset.ofHours(-8))
        val xml = """<playlist>
            <song title="Next"><start>${now.plusSeconds(600)}</start><end>${now.plusSeconds(900)}</end></song>
            <song title="Old" date="2000-01-01"><start>10:00:00</start><end>10:04:00</end></song>
            <song title="Now"><start>$local</start></song>
        </playlist>"""
        val events = load(station(NpDataFormat.MAPPING_DAILY_XML,
            "items=playlist/song;title=@title;playDate=@date;startTime=start;endTime=end", xml))
        assertEquals(listOf("Now", "Next"), events.map { it.value.title })
        assertEquals(now.minusSeconds(60), events[0].interval.start)
        assertEquals(now.plusSeconds(180), events[0].interval.end)
        assertEquals(now.plusSeconds(900), events[1].interval.end)
    }

    @Test
    fun dailyCacheAnswersUntilItExpires() {
        val json = """{"list": {"songs": [{"t": "A", "s": "${Instant.now().plusSeconds(60)}"}]}}"""
        val s = station(NpDataFormat.MAPPING_DAILY_JSON, "items=list/songs;title=t;startTime=s", json, json)
        assertEquals("A", load(s).single().value.title)
        assertEquals("A", load(s).single().value.title)
        assertEquals(1, server.requestCount)
        load(s, Duration.ZERO)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun composerDataNeedsNoMapping() {
        val e = load(station(NpDataFormat.NPR_COMPOSER_DATA, "", """{"song": {"title": "T"}}""")).single()
        assertEquals("T" to null, e.value.title to e.value.artist)
    }

    @Test
    fun malformedBodyFailsTheLoad() {
        DataLoader(station(NpDataFormat.MAPPING_SNAPSHOT_XML, "title=np/title", "<np><title>"), Duration.ZERO)
            .load().test().await().assertError(Exception::class.java)
    }
}
