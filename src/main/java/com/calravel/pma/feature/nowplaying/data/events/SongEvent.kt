package com.calravel.pma.feature.nowplaying.data.events

import com.calravel.pma.feature.nowplaying.data.SongInfo
import org.threeten.bp.Instant

/** The time a song plays, from [start] to [end]. */
data class Interval(val start: Instant, val end: Instant)

/** A song and the time it plays. */
class SongEvent(val value: SongInfo, val interval: Interval) {
    class Builder {
        private var value: SongInfo? = null
        private var interval: Interval? = null

        fun value(value: SongInfo) = apply { this.value = value }

        fun interval(interval: Interval) = apply { this.interval = interval }

        /**
         * Throws NullPointerException unless both value and interval were set.
         */
        fun build() = SongEvent(value!!, interval!!)
    }
}
