/*
 * Advances the buffer progress circle in the player fragment by a fixed step on each emitted tick,
 * ignoring the tick's value.
 */
package com.calravel.pma.feature.player.view

import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger

internal class BufferProgressConsumer(private val progress: AtomicInteger, private val step: Int, private val count:Int, private val fragment: PlayerControlFragment): Consumer<Long> {
    override fun accept(t: Long?) {
        // Uses the value before adding: starting at 0 with step 5 and count 100 sets 0.0, then
        // 0.05.
        fragment.expanded.holoCircularBufferProgress.setProgress(progress.getAndAdd(step).toFloat() / count)
    }
}
