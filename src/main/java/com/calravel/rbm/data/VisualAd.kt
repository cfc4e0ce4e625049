package com.calravel.rbm.data

/** An underwriting ad of an RSS row, standing in for the ad service: shown at [position] of the row. */
class VisualAd(val position: Int, val imageUrl: String?, val link: String?, val extra: String?) {

    class AdShortInfo(val extra: String?) : SegmentShortInfo()

    /**
     * The ad item keeps internalId 0, the value that marks an ad.
     */
    fun toShortInfo() = AdShortInfo(extra).also {
        it.imageUrl = imageUrl
        it.link = link
    }
}
