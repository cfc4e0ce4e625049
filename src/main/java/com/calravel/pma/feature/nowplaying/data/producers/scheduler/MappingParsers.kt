package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.MetadataMap
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/** The nodes at [path] from [node]: a step selects the child elements so named, `@name` the attribute. */
private fun select(node: Node, path: List<String>): List<Node> = path.fold(listOf(node)) { nodes, step ->
    nodes.flatMap { n ->
        if (step.startsWith("@")) listOfNotNull((n as? Element)?.getAttributeNode(step.substring(1)))
        else (0 until n.childNodes.length).map(n.childNodes::item).filter { it is Element && it.localName == step }
    }
}

/**
 * Takes the first match's text, which includes all its descendants' text, or null when nothing
 * matches.
 */
private fun xmlValue(node: Node, path: List<String>) = select(node, path).firstOrNull()?.textContent

/**
 * Only JSONObjects are walked. Any other value at any step, arrays included, gives null.
 */
private fun json(value: Any?, path: List<String>) = path.fold(value) { v, step -> (v as? JSONObject)?.opt(step) }

/**
 * JSON null becomes null. Numbers and booleans become text, so 42 gives "42".
 */
private fun jsonValue(value: Any?, path: List<String>) = json(value, path)?.takeIf { it != JSONObject.NULL }?.toString()

/** One song from an XML document's root element. */
val XmlSnapshotConstructor: (MetadataMap) -> Parser<Element> = { map ->
    Parser { root -> Stream.of(map.songInfo { xmlValue(root.ownerDocument, it) }) }
}

/** One song from a JSON object. */
val JsonSnapshotConstructor: (MetadataMap) -> Parser<JSONObject> = { map ->
    Parser { o -> Stream.of(map.songInfo { jsonValue(o, it) }) }
}

/** One song per `items` element of an XML document. */
val XmlDailyConstructor: (MetadataMap) -> Parser<Document> = { map ->
    Parser { doc -> Stream.of(select(doc, map.items)).map { item -> map.songInfo { xmlValue(item, it) } } }
}

/** One song per element of the `items` JSON array (a JSON object or array). */
val JsonDailyConstructor: (MetadataMap) -> Parser<Any> = { map ->
    Parser { value ->
        val items = json(value, map.items) as JSONArray
        // A missing or non-array items path already throws at the cast above. An array element
        // that is not an object gives a song of nulls.
        Stream.range(0, items.length()).map { i -> map.songInfo { jsonValue(items.get(i), it) } }
    }
}

/**
 * The composer-data format: a JSON object of fixed shape, no mapping:
 * `{"song": {"title": "…", "artist": "…", "playDate": "…", "startTime": "…", "endTime": "…"}}`, each field optional.
 */
val ComposerSupplier: () -> Parser<JSONObject> = {
    JsonSnapshotConstructor(MetadataMap(listOf("title", "artist", "playDate", "startTime", "endTime").joinToString(";") { "$it=song/$it" }))
}

/** The composer-data body, which must be a JSON object. */
val ComposerAdapter: (String) -> JSONObject = ::JSONObject
