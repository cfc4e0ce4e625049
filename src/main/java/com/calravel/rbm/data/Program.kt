package com.calravel.rbm.data

/** A program of a station; a show opens the show screen by [showId], others the program details. */
class Program(
    val id: Int = 0,
    val title: String? = null,
    val isShow: Boolean = false,
    val showId: String? = null,
    val thumbUrl: String? = null,
)
