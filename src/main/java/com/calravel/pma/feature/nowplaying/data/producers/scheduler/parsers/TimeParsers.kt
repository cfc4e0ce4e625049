package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers

import com.calravel.pma.feature.nowplaying.data.events.Interval
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.TemporalQueries

/** The time rules of the now-playing formats. */
object TimeParsers {
    /** A song without an end time plays this long from its start. */
    val DEFAULT_LENGTH: Duration = Duration.ofMinutes(4)

    /** Every song plays from now for [duration]; the data's times are ignored. */
    fun durationFromNow(duration: Duration) = TimeParser { _, _, _ ->
        val now = Instant.now()
        // Start is the moment of the call, so the song counts as already playing.
        Interval(now, now + duration)
    }

    /**
     * Start and end are ISO-8601 values: a time without a date takes playDate, a value without a zone
     * takes the station's offset; a missing end is start + [DEFAULT_LENGTH], an end earlier than the start is on the next
     * day. A missing start fails.
     */
    fun iso8601(offsetHours: Int): TimeParser {
        // ZoneOffset.ofHours throws outside -18..18.
        val offset = ZoneOffset.ofHours(offsetHours)
        fun instant(date: String?, value: String): Instant {
            // Text containing 'T' is taken as a full date-time. Otherwise "14:30:00" becomes
            // "<playDate>T14:30:00", and a null playDate makes it unparseable.
            val t = DateTimeFormatter.ISO_DATE_TIME.parse(if ('T' in value) value else "${date}T$value")
            // A zone or offset written in the value wins over the station's offset.
            return ZonedDateTime.of(LocalDateTime.from(t), t.query(TemporalQueries.zone()) ?: offset).toInstant()
        }
        return TimeParser { date, start, end ->
            val from = instant(date, start!!)
            val to = end?.let { instant(date, it) } ?: (from + DEFAULT_LENGTH)
            // Start 23:58 with end 00:02 gives a 4-minute song ending the next day.
            Interval(from, if (to < from) to + Duration.ofDays(1) else to)
        }
    }
}
