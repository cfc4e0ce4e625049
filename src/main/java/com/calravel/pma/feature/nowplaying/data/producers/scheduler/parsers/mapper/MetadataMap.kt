package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import com.calravel.pma.feature.nowplaying.data.SongInfo

/**
 * Where each SongInfo field is found: `field=path` pairs separated by `;`, e.g.
 * `title=song/title;artist=song/artist;startTime=song/@start;items=playlist/song`.
 * Fields: title, artist, playDate, startTime, endTime, and `items`, the repeated XML element or the JSON array of
 * the daily formats (field paths then start at each item). Steps are separated by `/`: an XML element name or a
 * JSON key, `@name` an XML attribute. Other paths start at the document: the first step names the XML root element
 * or a key of the JSON object. An unmapped or absent field is null.
 */
class MetadataMap(mapping: String) {
    /**
     * Blank entries are skipped, so a trailing ';' is harmless. For a repeated field, the last
     * entry wins.
     */
    private val paths = mapping.split(';').filter { it.isNotBlank() }.associate {
        // limit = 2 lets the path itself contain '='. An entry without '=' throws.
        val (field, path) = it.split('=', limit = 2)
        // Empty steps are dropped, so "a//b" and "/a/b" both mean a/b.
        field.trim() to path.trim().split('/').filter(String::isNotEmpty)
    }

    /** The path of the daily formats' items; empty: the whole document. */
    val items get() = paths["items"].orEmpty()

    /** A SongInfo with each mapped field [read] at its path. */
    fun songInfo(read: (List<String>) -> String?): SongInfo {
        // An unmapped field is null without calling read.
        fun field(name: String) = paths[name]?.let(read)
        return SongInfo(field("title"), field("artist"), field("playDate"), field("startTime"), field("endTime"))
    }
}
