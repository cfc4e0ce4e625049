package com.calravel.pma.feature.favorites.entity

import com.calravel.rbm.data.Program

/** A favorite program of a station, with the station it was added from. */
class FavoriteItem(
    val id: Int?,
    val thumbUrl: String?,
    val program: Program,
    val sourceStationId: Int?,
    val sourceStationName: String?,
)
