package com.calravel.player

/** A playback failure. */
class SbtPlayerException(message: String?, cause: Throwable? = null) : Exception(message, cause)
