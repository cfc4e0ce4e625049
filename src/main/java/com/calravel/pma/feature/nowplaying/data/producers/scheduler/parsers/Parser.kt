package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.SongInfo

/** Reads the songs of parsed now-playing data. */
fun interface Parser<T> {
    /**
     * A snapshot format yields one song, a daily format one per item.
     */
    fun parse(data: T): Stream<SongInfo>
}
