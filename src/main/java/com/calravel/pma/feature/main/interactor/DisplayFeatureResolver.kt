package com.calravel.pma.feature.main.interactor

import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.rbm.data.StationLayout

/** Which display features a layout gets for its feed. */
object DisplayFeatureResolver {
    /** The feed's distinct categories when the layout's filter is on, else none. */
    @JvmStatic
    fun getFilterCriteria(layout: StationLayout, feed: SegmentFeed): List<String?> =
        if (layout.isFilterEnabled) feed.segmentShortInfos.map { it.category }.distinct() else emptyList()
}
