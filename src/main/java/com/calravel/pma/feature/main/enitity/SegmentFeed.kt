/*
 * Parses RSS XML into segment summaries. Every item element, in document order, becomes a
 * SegmentShortInfo with a one-based id, text fields and an airing window. Its image and media
 * flags come from its enclosures, or from a Media RSS thumbnail when it has no image enclosure.
 */
package com.calravel.pma.feature.main.enitity

import com.calravel.commons.xml.dom.Dom
import com.calravel.rbm.data.SegmentShortInfo
import org.w3c.dom.Element
import java.text.SimpleDateFormat
import java.util.Locale

/** The segments of an RSS 2.0 feed. */
class SegmentFeed(val segmentShortInfos: List<SegmentShortInfo>) {

    companion object {
        private const val MEDIA_NS = "http://search.yahoo.com/mrss/"

        /**
         * Each `<item>` becomes a segment; its airing window is `<pubDate>` to `<airingEnd>` (both RFC 822),
         * none unless both are given.
         */
        @JvmStatic
        fun parse(xml: String): SegmentFeed {
            // Locale.US keeps the English day and month names parsing on devices set to other
            // languages.
            val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
            // Matches item elements at any depth by tag name.
            val items = Dom.parseDoc(xml).getElementsByTagName("item")
            return SegmentFeed((0 until items.length).map { i ->
                val e = items.item(i) as Element
                SegmentShortInfo().apply {
                    // The id is the position plus one, so the first item gets 1.
                    internalId = i + 1L
                    title = e.text("title")
                    link = e.text("link")
                    // A missing description becomes the empty string, while the other missing
                    // texts stay null.
                    summary = e.text("description") ?: ""
                    category = e.text("category")
                    // An unparsable date becomes null instead of failing the whole feed.
                    airingStart = e.text("pubDate")?.let { runCatching { dates.parse(it)!!.time }.getOrNull() }
                    airingEnd = e.text("airingEnd")?.let { runCatching { dates.parse(it)!!.time }.getOrNull() }
                    val enclosures = e.getElementsByTagName("enclosure")
                    for (j in 0 until enclosures.length) {
                        val enc = enclosures.item(j) as Element
                        val url = enc.getAttribute("url")
                        val type = enc.getAttribute("type")
                        // When several enclosures share a kind, the last image or audio url wins.
                        when {
                            type.startsWith("image/") -> imageUrl = url
                            type.startsWith("audio/") -> { hasAudio = true; audioUrl = url }
                            type.startsWith("video/") -> hasVideo = true
                        }
                    }
                    if (imageUrl == null) {
                        // The media thumbnail is used only when no image enclosure set imageUrl;
                        // the namespace lookup works because Dom parses namespace-aware.
                        imageUrl = (e.getElementsByTagNameNS(MEDIA_NS, "thumbnail").item(0) as Element?)?.getAttribute("url")
                    }
                }
            })
        }

        /**
         * Returns the first matching descendant's trimmed text, or null when there is none.
         */
        private fun Element.text(name: String) = getElementsByTagName(name).item(0)?.textContent?.trim()
    }
}
