package com.calravel.pma.feature.nowplaying.data

/** A song of the now-playing data, its fields as found there (null when absent). */
data class SongInfo(
    val title: String?,
    val artist: String?,
    val playDate: String?,
    val startTime: String?,
    val endTime: String?,
)
