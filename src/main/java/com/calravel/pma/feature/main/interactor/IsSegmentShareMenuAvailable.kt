package com.calravel.pma.feature.main.interactor

import android.content.Context
import com.calravel.rbm.data.Segment

/** Whether a segment can be shared: it has a link. */
class IsSegmentShareMenuAvailable(ctx: Context) {
    /**
     * Null, empty and whitespace-only links all mean sharing is not offered.
     */
    operator fun invoke(segment: Segment) = !segment.link.isNullOrBlank()
}
