package com.calravel.player

/** Holds the player's playback states. */
interface SbtPlayer {
    /**
     * The interface only scopes this enum; it declares no methods.
     */
    enum class PlaybackState { PREPARING, READY, IDLE, ENDED }
}
