package com.calravel.rbm.data

/** A station of the configuration (assets/stations.json), with its programs and its rows in order. */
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
)
