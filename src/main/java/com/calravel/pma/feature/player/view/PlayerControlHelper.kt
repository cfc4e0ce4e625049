package com.calravel.pma.feature.player.view

import com.calravel.rbm.data.Segment

/** Holds the segment that the player controls play. */
object PlayerControlHelper {
    object Enqueuer {
        /**
         * Process-wide and kept across screens. It can only be replaced, never cleared.
         */
        private var segment: Segment? = null
        val enqueuedSegment get() = segment

        fun setEnqueuedSegment(segment: Segment) {
            this.segment = segment
        }
    }
}
