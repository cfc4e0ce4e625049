package com.calravel.pma.feature.player.interactor

import com.calravel.pra.player.Player

/** Tells whether the current media is an HLS stream. */
object CanSeekCurrentLiveContentUseCase {
    /**
     * A null url gives false. Only the exact suffix counts, so a query after ".m3u8" does not
     * match.
     */
    fun isPlayingHls(player: Player) = player.url?.endsWith(".m3u8") == true
}
