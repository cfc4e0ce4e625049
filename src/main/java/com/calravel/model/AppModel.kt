/*
 * Builds the app's station list from assets/stations.json while the model is constructed, mapping
 * each JSON station with its programs and layouts into data objects. It also keeps one
 * FavoriteManager per station id, created on the first request and reused afterwards. Lookups by
 * id search that list.
 */
package com.calravel.model

import android.content.Context
import com.calravel.pma.feature.favorites.FavoriteManager
import com.calravel.pra.common.android.Assets
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle2
import com.calravel.rbm.data.VisualAd
import org.json.JSONArray
import org.json.JSONObject

/** The stations of the configuration (assets/stations.json, read once) and their favorites. */
class AppModel(private val ctx: Context) {
    /**
     * This is read eagerly in the constructor, so a missing file, bad JSON, or a missing stations
     * array, station id, name or layout type throws while the model is built.
     */
    val stations: List<Station> = JSONObject(Assets.read(ctx, "stations.json"))
        .getJSONArray("stations").map { station(it) }

    private val favoriteManagers = HashMap<Int, FavoriteManager>()

    /**
     * first throws NoSuchElementException when no station has the id.
     */
    fun station(id: Int) = stations.first { it.id == id }

    fun getFavoriteManager(station: Station) =
        favoriteManagers.getOrPut(station.id) { FavoriteManager(ctx, station) }

    /**
     * An absent array becomes an empty list, so callers need no null check after optJSONArray.
     */
    private fun <T> JSONArray?.map(f: (JSONObject) -> T) =
        if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

    /**
     * A missing key and an explicit JSON null both read as Kotlin null.
     */
    private fun JSONObject.str(name: String) = if (isNull(name)) null else getString(name)

    private fun station(o: JSONObject): Station {
        // Without a liveStream object an empty one is used, so url, format and mapping all come
        // out null; a format string that names no NpDataFormat constant throws.
        val live = o.optJSONObject("liveStream") ?: JSONObject()
        return Station(
            o.getInt("id"), o.getString("name"),
            if (o.has("timeZoneOffset")) o.getInt("timeZoneOffset") else null,
            live.str("url"), live.str("format")?.let { NpDataFormat.valueOf(it) }, live.str("mapping"),
            o.optString("favoritesDisplayStyle", "medBox"),
            o.optJSONArray("programs").map {
                Program(it.getInt("id"), it.str("title"), it.optBoolean("show"), it.str("showId"), it.str("thumbUrl"))
            },
            o.optJSONArray("layouts").map { layout(it) },
            o.str("streamUrl"),
        )
    }

    private fun layout(o: JSONObject): StationLayout {
        // The display style defaults to medBox, and its isFitWidth supplies the fitWidth default
        // when the layout sets none.
        val style = StationLayoutDisplayStyle2(o.optString("displayStyle", "medBox"))
        val ad = o.optJSONObject("ad")
        // Defaults when a key is absent: textOverlayPosition is bottom, showCategoryName and
        // filter are false, autoscrollDelay is 0 and verticalCount is 1; an ad object must have an
        // integer position.
        return StationLayout(
            o.getString("type"), o.str("title"), o.str("feedUrl"), style,
            o.optString("textOverlayPosition", "bottom"), o.optBoolean("showCategoryName"),
            o.optInt("autoscrollDelay"), o.optBoolean("fitWidth", style.isFitWidth),
            o.optInt("verticalCount", 1), o.str("screenSize"), o.optBoolean("filter"),
            ad?.let { VisualAd(it.getInt("position"), it.str("image"), it.str("link"), it.str("extra")) },
        )
    }
}
