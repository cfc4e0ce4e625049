package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.calravel.pma.feature.nowplaying.data.events.Interval

/** Gives the time a song plays from its date and time fields. */
fun interface TimeParser {
    /**
     * Receives SongInfo's raw strings, any of which may be null.
     */
    fun parseTimeInterval(playDate: String?, startTime: String?, endTime: String?): Interval
}
