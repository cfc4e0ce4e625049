package com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper

import com.annimon.stream.Optional
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Now-playing bodies are accepted only as a JSON object or array.
 */
object ListJsonMapper {
    /** The JSON text as a JSONObject or a JSONArray; empty when it is another value. */
    fun parseObjectOrArray(s: String): Optional<Any> =
        Optional.ofNullable(JSONTokener(s).nextValue().takeIf { it is JSONObject || it is JSONArray })
}
