/*
 * A Filter that narrows the segment list to those whose category equals the constraint text. It
 * publishes the result in filteredSegments and tells the adapter to redraw, so the adapter has to
 * read filteredSegments. Android's Filter runs performFiltering on a worker thread and
 * publishResults on the UI thread.
 */
package com.calravel.pma.feature.main.view

import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.calravel.rbm.data.SegmentShortInfo

/** Filters segments by category (a null constraint keeps all), keeping the original list, and notifies the adapter. */
class SegmentCategoryFilter(
    private val adapter: RecyclerView.Adapter<*>,
    private val segments: List<SegmentShortInfo>,
) : Filter() {
    /**
     * Starts as the full list, so the adapter shows every segment before any filter runs.
     */
    var filteredSegments: List<SegmentShortInfo> = segments
        private set

    override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
        // The match is an exact, case-sensitive string comparison on category.
        val list = if (constraint == null) segments else segments.filter { it.category == constraint.toString() }
        values = list
        count = list.size
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // This unchecked cast holds because performFiltering always stores a List of segments in
        // values.
        filteredSegments = results.values as List<SegmentShortInfo>
        adapter.notifyDataSetChanged()
    }
}
