package com.calravel.pma.feature.main.interactor

import com.calravel.rbm.data.SegmentShortInfo

/** Where now lies against a segment's airing window. */
enum class AiringState {
    EXPIRED, ENABLED, FUTURE;

    companion object {
        /** FUTURE before the window, ENABLED inside it, EXPIRED after; null when the segment has none. */
        @JvmStatic
        fun airingState(segment: SegmentShortInfo): AiringState? {
            // Both bounds are needed; either one missing means no state.
            val start = segment.airingStart ?: return null
            val end = segment.airingEnd ?: return null
            val now = System.currentTimeMillis()
            // Start is inclusive and end is exclusive, so at now == end the segment is EXPIRED.
            return when {
                now < start -> FUTURE
                now < end -> ENABLED
                else -> EXPIRED
            }
        }
    }
}
