package com.calravel.pma.feature.player.presenter

import java.util.Locale
import kotlin.math.abs

/** Formats seconds as m:ss, or h:mm:ss from an hour, with a leading minus for negative values. */
object ChainFormatter {
    fun format(seconds: Int): String {
        // Converting to Long first keeps abs(Int.MIN_VALUE) from overflowing.
        val s = abs(seconds.toLong())
        // 75 gives "1:15", 3725 gives "1:02:05", and -5 gives "-0:05".
        val text = if (s < 3600) "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
        else "%d:%02d:%02d".format(Locale.ROOT, s / 3600, s / 60 % 60, s % 60)
        return if (seconds < 0) "-$text" else text
    }
}
