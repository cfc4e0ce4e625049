/*
 * Shows SegmentShortInfo entries in a RecyclerView. Every count and position is read from a
 * SegmentCategoryFilter, which is built from the constructor's segment list and is also what
 * getFilter returns. Each position's view type is the ordinal of the style chosen by
 * evaluateStyle. onCreateViewHolder turns that ordinal back into a style and builds a
 * NewsRiverItemView whose spacing comes from createNewsRiverItemView. Binding passes the segment
 * and the shared click listener to the view holder.
 */
package com.calravel.pma.feature.main.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.SegmentShortInfo;
import com.calravel.rbm.data.StationLayoutDisplayStyle;

import java.util.List;

public class NewsRiverItemAdapter extends RecyclerView.Adapter<NewsRiverItemViewHolder>
        implements Filterable {
    private final StationLayoutDisplayStyle displayStyle;
    private final NewsRiverItemAdapter.OnItemClickListener onItemClickListener;
    private final SegmentCategoryFilter filter;

    public NewsRiverItemAdapter(
            List<SegmentShortInfo> segments,
            StationLayoutDisplayStyle displayStyle,
            OnItemClickListener onItemClickListener) {
        // The adapter keeps no list of its own, so the item count and each position follow
        // whatever list the filter currently reports as filtered.
        this.filter = new SegmentCategoryFilter(this, segments);
        this.displayStyle = displayStyle;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public NewsRiverItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the Style ordinal returned by getItemViewType, so indexing Style.values()
        // with it recovers the same style.
        NewsRiverItemView itemView = createNewsRiverItemView(parent.getContext(),
                NewsRiverItemView.Style.values()[viewType], displayStyle);
        return new NewsRiverItemViewHolder(itemView);
    }

    public static NewsRiverItemView createNewsRiverItemView(
            @NonNull Context context,
            @NonNull NewsRiverItemView.Style style,
            StationLayoutDisplayStyle displayStyle) {

        int listItemSpace = Ui.dp2px(context, 1.0f);
        NewsRiverItemView itemView = new NewsRiverItemView(context, style,
                displayStyle.aspectRatio);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        // List rows get only a 1dp top margin. Grid tiles get twice the tile spacing on the left
        // and right and single spacing on the top and bottom; for example, a spacing of 6px gives
        // margins 12, 6, 12, 6.
        if (style.isListItem()) {
            lp.setMargins(0, listItemSpace, 0, 0);
        } else {
            final int gridItemSpace = context.getResources()
                    .getDimensionPixelSize(R.dimen.rivers__tile_spacing);
            lp.setMargins(gridItemSpace + gridItemSpace, gridItemSpace, gridItemSpace + gridItemSpace,
                    gridItemSpace);
        }
        itemView.setLayoutParams(lp);
        return itemView;
    }

    @Override
    public void onBindViewHolder(NewsRiverItemViewHolder holder, int position) {
        SegmentShortInfo segmentShortInfo = getSegmentShortInfo(position);
        // No DisplayImageOptions are supplied here, so the holder always receives null for them.
        holder.bind(segmentShortInfo, onItemClickListener, null);
    }

    @Override
    public int getItemCount() {
        return filter.getFilteredSegments().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the segment as well as the layout style, so rows in one list can
        // have different view types.
        return evaluateStyle(displayStyle, getSegmentShortInfo(position)).ordinal();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private SegmentShortInfo getSegmentShortInfo(int position) {
        return filter.getFilteredSegments().get(position);
    }

    public static NewsRiverItemView.Style evaluateStyle(
            StationLayoutDisplayStyle displayStyle, SegmentShortInfo segment) {
        // The order of checks matters. RIVER_RIGHT or RIVER_LEFT wins over everything else. Next,
        // an image URL that LangUtils.isEmpty reports as empty gives NO_THUMB. Only segments that
        // have an image use the selected flag to choose LARGE_THUMB over DEFAULT.
        NewsRiverItemView.Style style;
        if (displayStyle.size == StationLayoutDisplayStyle.RelativeSize.RIVER_RIGHT) {
            style = NewsRiverItemView.Style.RIGHT;
        } else if (displayStyle.size == StationLayoutDisplayStyle.RelativeSize.RIVER_LEFT) {
            style = NewsRiverItemView.Style.LEFT;
        } else if (LangUtils.isEmpty(segment.getImageUrl())) {
            style = NewsRiverItemView.Style.NO_THUMB;
        } else if (segment.selected) {
            style = NewsRiverItemView.Style.LARGE_THUMB;
        } else {
            style = NewsRiverItemView.Style.DEFAULT;
        }
        return style;
    }

    @Deprecated
    public static NewsRiverItemView.Style evaluateStyleSimple(StationLayoutDisplayStyle displayStyle) {
        // Looks only at the display size, so it never returns NO_THUMB or LARGE_THUMB.
        NewsRiverItemView.Style style;
        if (displayStyle.size == StationLayoutDisplayStyle.RelativeSize.RIVER_RIGHT) {
            style = NewsRiverItemView.Style.RIGHT;
        } else if (displayStyle.size == StationLayoutDisplayStyle.RelativeSize.RIVER_LEFT) {
            style = NewsRiverItemView.Style.LEFT;
        } else {
            style = NewsRiverItemView.Style.DEFAULT;
        }
        return style;
    }

    public interface OnItemClickListener {
        void onItemClick(SegmentShortInfo segment);
    }
}
