package com.calravel.rbm.data

/** A station of the configuration (assets/stations.json), with its programs, its rows in order and its live audio stream. */
class Station(
    val id: Int,
    val name: String,
    val timeZoneOffset: Int?,
    var displayLiveStreamUrl: String?,
    val displayLiveStreamFormat: NpDataFormat?,
    val displayLiveStreamMapping: String?,
    val favoritesDisplayStyle: String,
    val programs: List<Program>,
    val layouts: List<StationLayout>,
    val streamUrl: String? = null,
)
