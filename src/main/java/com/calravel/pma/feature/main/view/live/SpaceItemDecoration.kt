package com.calravel.pma.feature.main.view.live

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Puts [space] px around each tile of a grid: n spans get n + 1 gaps across, and one gap before and after each line. */
class SpaceItemDecoration(private var space: Int) : RecyclerView.ItemDecoration() {

    fun getSpace() = space

    fun setSpace(space: Int) {
        this.space = space
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lm = parent.layoutManager as? GridLayoutManager
        // Without a GridLayoutManager, the decoration treats the list as one span.
        val n = lm?.spanCount ?: 1
        val i = (view.layoutParams as? GridLayoutManager.LayoutParams)?.spanIndex ?: 0
        // With space 12 and 3 spans, (start, end) per span index are (12,4), (8,8) and (4,12).
        // Each neighbouring pair adds up to 12, and every tile gets 16 in total.
        val start = space - i * space / n
        val end = (i + 1) * space / n
        // The first n adapter positions form the first line and get the leading gap.
        val lead = if (parent.getChildAdapterPosition(view) < n) space else 0
        // In a horizontal grid the axes swap.
        if (lm?.orientation == RecyclerView.HORIZONTAL) {
            outRect.set(lead, start, space, end)
        } else {
            outRect.set(start, lead, end, space)
        }
    }
}
