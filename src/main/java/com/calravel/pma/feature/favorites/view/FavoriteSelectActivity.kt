/*
 * Shows a list of program titles for the station whose id the intent carries. A tap either adds
 * the chosen program to the station's favorites or removes the chosen favorite, and then closes
 * the screen. The companion's start and startWithList choose between the two lists through the
 * remove extra.
 */
package com.calravel.pma.feature.favorites.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.calravel.App
import com.calravel.rbm.data.Station

/** Lists the station's programs that are not favorites (a tap adds one) or its favorites (a tap removes one). */
class FavoriteSelectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = App.ctx()!!.model()
        // Without the extra the id is 0, and first then throws unless some station has id 0.
        val station = model.station(intent.getIntExtra(EXTRA_STATION, 0))
        val manager = model.getFavoriteManager(station)
        val favorites = manager.getFavorites()
        val remove = intent.getBooleanExtra(EXTRA_REMOVE, false)
        // In remove mode the list positions match favorites, so favorites[pos] below is the tapped
        // entry; otherwise they match the filtered programs.
        val programs = if (remove) favorites.map { it.program }
        else station.programs.filter { p -> favorites.none { it.program.id == p.id } }
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, programs.map { it.title })
            setOnItemClickListener { _, _, pos, _ ->
                if (remove) manager.remove(favorites[pos]) else manager.add(programs[pos])
                // Finishing after one change means each visit edits exactly one entry.
                finish()
            }
        })
    }

    companion object {
        private const val EXTRA_STATION = "station"
        private const val EXTRA_REMOVE = "remove"

        @JvmStatic
        fun start(ctx: Context, station: Station) = start(ctx, station, false)

        @JvmStatic
        fun startWithList(ctx: Context, station: Station) = start(ctx, station, true)

        /**
         * The station travels as its id, which onCreate looks up again in the model.
         */
        private fun start(ctx: Context, station: Station, remove: Boolean) = ctx.startActivity(
            Intent(ctx, FavoriteSelectActivity::class.java)
                .putExtra(EXTRA_STATION, station.id).putExtra(EXTRA_REMOVE, remove)
        )
    }
}
