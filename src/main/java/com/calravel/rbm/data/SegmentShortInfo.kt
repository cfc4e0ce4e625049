package com.calravel.rbm.data

/** A segment (feed item) as a row shows it. */
open class SegmentShortInfo {
    @JvmField var title: String? = null
    @JvmField var selected = false
    @JvmField var hasAudio = false
    var hasVideo = false
    /** 1-based place in its feed; 0 for an ad. */
    var internalId = 0L
    var category: String? = null
    var imageUrl: String? = null
    /**
     * Defaults to empty text, not null.
     */
    var summary: String? = ""
    var link: String? = null
    var audioUrl: String? = null
    /** Airing window in epoch milliseconds, null when the item has none. */
    var airingStart: Long? = null
    var airingEnd: Long? = null
    /**
     * Stays 0 until generateNextDfpUid is called.
     */
    var dfpUid = 0
        private set

    /**
     * Takes the next value of a counter shared by every instance. The first uid is 1, and each
     * call gets a new one.
     */
    fun generateNextDfpUid() {
        dfpUid = ++lastDfpUid
    }

    private companion object {
        var lastDfpUid = 0
    }
}
