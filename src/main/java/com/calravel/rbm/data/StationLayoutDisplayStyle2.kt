package com.calravel.rbm.data

/** A layout's style string with its parsed style. */
class StationLayoutDisplayStyle2(val value: String) {
    val displayStyle = StationLayoutDisplayStyle.parse(value)
    /**
     * Suffix checks on the raw string, ignoring case. The parsed ratio is RECT for both.
     */
    val isFitWidth get() = value.endsWith("FitWidth", ignoreCase = true)
    val isRect get() = value.endsWith("Rect", ignoreCase = true)
}
