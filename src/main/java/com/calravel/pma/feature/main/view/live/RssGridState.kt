package com.calravel.pma.feature.main.view.live

import android.util.Log
import com.calravel.async.AsyncExtra
import com.calravel.commons.connection.http.Httpx
import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.rbm.data.StationLayout
import kotlin.concurrent.thread

/** An RSS row's feed (loaded once, off the main thread, with the layout's ad put in) and its scroll and filter state. */
class RssGridState(val stationLayout: StationLayout) : AsyncExtra<SegmentFeed>() {
    var position = 0
    var scrollDx = 0
    var filterPos = -1
    private var loading = false

    /** True once the feed is loaded; otherwise starts the load (once) and returns false. */
    fun requestData(): Boolean {
        if (data != null) return true
        if (!loading) {
            loading = true
            // loading stays true after a successful load, so the feed is fetched at most once.
            thread { load() }
        }
        return false
    }

    private fun load() {
        try {
            val xml = Httpx.request(stationLayout.feedUrl).execute().use { it.body()!!.string() }
            val segments = SegmentFeed.parse(xml).segmentShortInfos.toMutableList()
            // The ad position is clamped into 0..size. Position 10 among 4 segments goes at the
            // end (index 4), and a negative position goes first.
            stationLayout.ad?.let { segments.add(it.position.coerceIn(0, segments.size), it.toShortInfo()) }
            deliver(SegmentFeed(segments))
        } catch (e: Exception) {
            // After a failure a later requestData starts a new load.
            loading = false
            Log.w("RssGridState", "Feed ${stationLayout.feedUrl} failed", e)
        }
    }
}
