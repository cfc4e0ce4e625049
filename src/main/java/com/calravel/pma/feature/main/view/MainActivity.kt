/*
 * The start screen takes the first configured station and titles itself with that station's name.
 * It shows one RecyclerView row per station layout above a frame that holds the player control
 * fragment. RowsAdapter picks a favorites or an RSS holder by layout and binds each row with its
 * layout and a per-layout state created once.
 */
package com.calravel.pma.feature.main.view

import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.pma.feature.main.interactor.SelectedChannelIdRepo
import com.calravel.pma.feature.main.view.live.FavoritesHolder
import com.calravel.pma.feature.main.view.live.Holder
import com.calravel.pma.feature.main.view.live.ListItem
import com.calravel.pma.feature.main.view.live.RssGridState
import com.calravel.pma.feature.main.view.live.RssHolder
import com.calravel.pma.feature.player.view.PlayerControlFragment
import com.calravel.rbm.data.Station
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The start screen: the selected station's rows, with the player controls below. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var selectedChannelIdRepo: SelectedChannelIdRepo

    private lateinit var rows: RowsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hilt injects this field during super.onCreate, so it can be read only after that call.
        val station = selectedChannelIdRepo.selectedStation
        title = station.name
        rows = RowsAdapter(station)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = rows
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            // The frame reuses a framework id as the fragment's container id.
            addView(FrameLayout(context).apply { id = PLAYER })
        })
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(PLAYER, PlayerControlFragment()).commit()
        }
    }

    /** Coming back (e.g. from the favorites screens) rebinds the rows. */
    override fun onRestart() {
        super.onRestart()
        rows.notifyDataSetChanged()
    }

    private companion object {
        const val PLAYER = android.R.id.widget_frame
    }
}

/** One row per layout of the station; an RSS row's state is kept here so it survives recycling. */
private class RowsAdapter(private val station: Station) : RecyclerView.Adapter<Holder>() {
    /**
     * Index i holds layout i's state, and favorites layouts get null.
     */
    private val states = station.layouts.map { if (it.isFavorites) null else RssGridState(it) }

    override fun getItemCount() = station.layouts.size

    /**
     * 0 means favorites and 1 means RSS; onCreateViewHolder relies on the same numbering.
     */
    override fun getItemViewType(position: Int) = if (station.layouts[position].isFavorites) 0 else 1

    /**
     * Each new holder gets its own HolderContext for the station.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder.HolderContext(station).let {
        if (viewType == 0) FavoritesHolder(parent, it) else RssHolder(parent, it)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(ListItem(station.layouts[position], states[position]))

    override fun onViewRecycled(holder: Holder) = holder.onViewRecycled()
}
