package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import org.threeten.bp.Instant

/**
 * Now-playing events are filtered by end time and ordered by start.
 */
object SongEventProcessor {
    /** Drops the events that have already ended. */
    fun removeOld(events: Stream<SongEvent>): Stream<SongEvent> {
        val now = Instant.now()
        // now is taken once, so every event is measured against the same instant. An event ending
        // exactly now is dropped.
        return events.filter { it.interval.end.isAfter(now) }
    }

    /** The events ordered by start. */
    fun process(events: Stream<SongEvent>): List<SongEvent> = events.sortBy { it.interval.start }.toList()
}
