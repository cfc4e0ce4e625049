/*
 * Turns a free-form style string into a relative size and an aspect ratio by case-insensitive
 * prefix and suffix matching. It also offers helpers that apply the ratio to a height to get a
 * width.
 */
package com.calravel.rbm.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Size and aspect ratio of a style string such as "small4x3", "med16x9", "largeBox", "mediumFitWidth", "riverRight". */
class StationLayoutDisplayStyle(@JvmField val size: RelativeSize, @JvmField val aspectRatio: AspectRatio) {

    /**
     * Only the two river sizes carry the news-river flag.
     */
    enum class RelativeSize(val isForNewsRiver: Boolean = false) {
        SMALL, MEDIUM, LARGE, RIVER_RIGHT(true), RIVER_LEFT(true)
    }

    enum class AspectRatio(private val ratio: Float) {
        /**
         * RECT is 2:1 and is the fallback for any suffix that does not match.
         */
        BOX(1f), RATIO_4x3(4f / 3), RATIO_16x9(16f / 9), RECT(2f);

        /**
         * Rounds to the nearest pixel; for example, height 90 at 16:9 gives 160, and 100 at 4:3
         * gives 133.
         */
        fun widthByHeight(height: Int): Int = (height * ratio).roundToInt()

        /**
         * Keeps the fraction: 100f at 4:3 gives about 133.33.
         */
        fun applyToHeightSafe(height: Float): Float = height * ratio

        /** The names ordered by how close their ratio (from [ratioOf]) is to this one. */
        fun closestTo(names: List<String>, ratioOf: (String) -> Float): List<String> =
            names.sortedBy { abs(ratioOf(it) - ratio) }
    }

    companion object {
        @JvmStatic
        fun parse(value: String?): StationLayoutDisplayStyle {
            // Null is treated as no text, and lowercasing with the root locale keeps matching
            // independent of the device language.
            val s = value.orEmpty().lowercase(Locale.ROOT)
            return when {
                // Only the exact river names get river sizes, and always with 16:9.
                s == "riverright" -> StationLayoutDisplayStyle(RelativeSize.RIVER_RIGHT, AspectRatio.RATIO_16x9)
                s == "riverleft" -> StationLayoutDisplayStyle(RelativeSize.RIVER_LEFT, AspectRatio.RATIO_16x9)
                else -> StationLayoutDisplayStyle(
                    when {
                        // Any other prefix gives MEDIUM; for example, "mediumFitWidth" is MEDIUM
                        // with RECT, because "fitwidth" matches none of the suffixes.
                        s.startsWith("small") -> RelativeSize.SMALL
                        s.startsWith("large") -> RelativeSize.LARGE
                        else -> RelativeSize.MEDIUM
                    },
                    when {
                        // Examples: "largeBox" gives LARGE with BOX, and "small4x3" gives SMALL
                        // with RATIO_4x3.
                        s.endsWith("16x9") -> AspectRatio.RATIO_16x9
                        s.endsWith("4x3") -> AspectRatio.RATIO_4x3
                        s.endsWith("box") -> AspectRatio.BOX
                        else -> AspectRatio.RECT
                    }
                )
            }
        }
    }
}
