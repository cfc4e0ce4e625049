/*
 * Keeps a station's favorite program ids as one comma-joined string in the favorites preferences,
 * under the key station plus the station id. getFavorites turns the ids back into FavoriteItems
 * for the programs the station still has.
 */
package com.calravel.pma.feature.favorites

import android.content.Context
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Station

/** The station's favorite program ids, in the order added, kept in SharedPreferences. */
class FavoriteManager(context: Context, private val station: Station) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val key = "station" + station.id

    /**
     * Reading "3,7" gives [3, 7], and an empty string splits into one blank piece that toIntOrNull
     * drops; apply writes the new string in the background.
     */
    private var ids: List<Int>
        get() = prefs.getString(key, "")!!.split(',').mapNotNull { it.toIntOrNull() }
        set(value) = prefs.edit().putString(key, value.joinToString(",")).apply()

    /**
     * Ids with no matching program in the station are skipped.
     */
    fun getFavorites() = ids.mapNotNull { id -> station.programs.find { it.id == id } }
        .map { FavoriteItem(it.id, it.thumbUrl, it, station.id, station.name) }

    fun add(program: Program) {
        // Adding an id twice stores it twice, and removing it drops only its first occurrence.
        ids = ids + program.id
    }

    fun remove(item: FavoriteItem) {
        ids = ids - item.program.id
    }
}
