/*
 * Base view holder for live-station list items bound with ListItem<StationLayout>; bind forwards
 * to update, and the start, stop and recycle hooks are empty for subclasses to override.
 */
package com.calravel.pma.feature.main.view.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout

abstract class Holder : RecyclerView.ViewHolder {
    /**
     * The initializer runs before the constructor body increments index, so the first holder gets
     * "Holder-0".
     */
    private val TAG = "Holder-" + index

    protected constructor(itemView: View) : super(itemView) {
        index++
    }

    protected constructor(layoutRes: Int, parent: ViewGroup) : this(
        LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)
    )

    fun bind(item: ListItem<StationLayout>) {
        update(item)
    }

    abstract fun update(item: ListItem<StationLayout>)

    open fun onStart() {
    }

    open fun onStop() {
    }

    open fun onViewRecycled() {
    }

    class HolderContext(@JvmField val station: Station)

    companion object {
        internal var index = 0
    }
}
