package com.calravel.rbm.data

/** One row of the start screen: the favorites row (type "favorites") or an RSS row (type "rss"). */
class StationLayout(
    val type: String,
    val title: String?,
    var feedUrl: String?,
    val displayStyle: StationLayoutDisplayStyle2,
    val textOverlayPosition: String?,
    val isShowCategoryName: Boolean,
    /** Seconds between autoscroll steps; 0 for none. */
    val autoscrollDelay: Int,
    val isFitWidth: Boolean,
    val verticalCount: Int,
    val screenSize: String?,
    val isFilterEnabled: Boolean,
    val ad: VisualAd?,
) {
    /**
     * Exact, case-sensitive match. Every other type counts as not favorites.
     */
    val isFavorites get() = type == "favorites"
}
