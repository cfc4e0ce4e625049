package com.calravel.async

import android.os.Handler
import android.os.Looper
import com.calravel.commons.func.Consumer

/** Data a row loads in the background; the value reaches the consumer bound last, on the main thread. */
abstract class AsyncExtra<T> {
    var data: T? = null
        private set

    private var consumer: Consumer<T>? = null

    protected fun deliver(value: T) {
        // Posted so data and the consumer call change on the main thread; after refresh, only the
        // newly bound consumer hears a late delivery.
        Handler(Looper.getMainLooper()).post {
            data = value
            consumer?.accept(value)
        }
    }

    companion object {
        /** Moves [consumer] from [old] to [new] and returns [new]. */
        @JvmStatic
        fun <T, S : AsyncExtra<T>> refresh(old: S?, new: S, consumer: Consumer<T>): S {
            // Unbinding old keeps its pending delivery from reaching the consumer now bound to
            // new.
            old?.consumer = null
            new.consumer = consumer
            return new
        }
    }
}
