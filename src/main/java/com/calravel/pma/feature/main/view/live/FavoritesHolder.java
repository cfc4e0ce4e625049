/*
 * Renders a station's favorites section: a header with a title and a button that opens the
 * favorites selection list, above a single horizontal row of favorite tiles. The constructor reads
 * the station's favorites display style from the configuration provider. It converts that style
 * into a tile size through the height helpers and the aspect ratio, then builds a
 * FavoriteGridAdapter with that size and a corner radius. update refills the adapter from the
 * station's favorite manager. The adapter calls back here when a tile or the add entry is picked,
 * and the matching screen is launched.
 */
package com.calravel.pma.feature.main.view.live;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.pma._refactoring.Dependencies;
import com.calravel.pma.feature.favorites.entity.FavoriteItem;
import com.calravel.pma.feature.favorites.view.FavoriteSelectActivity;
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity;
import com.calravel.pma.feature.main.view.ondemand.ProgramScreenMetricsBundle;
import com.calravel.pma.feature.pbs.mm.ui.ShowActivity;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.data.StationLayoutDisplayStyle;
import com.calravel.utils.LogUtils;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

import java.util.Objects;

public class FavoritesHolder extends Holder
        implements View.OnClickListener, FavoriteGridAdapter.OnFavoriteItemSelectedListener {
    private static final String TAG = "FavoritesHolder";

    private final @NonNull Station station;
    private final @NonNull RecyclerView gridView;

    public FavoritesHolder(@NonNull ViewGroup parent, @NonNull HolderContext holderContext) {
        super(R.layout.station_layout_favorites, parent);
        this.station = holderContext.station;

        Context ctx = Objects.requireNonNull(parent.getContext());
        TextView titleView = ViewCompat.requireViewById(itemView, R.id.title);
        titleView.setText(ctx.getString(R.string.favorites_holder_title));

        TextView buttonView = ViewCompat.requireViewById(itemView, R.id.button);
        // The header button has a fixed width of 75dp, and its clicks go to onClick.
        buttonView.setWidth(UiUtils.dp2px(75));
        buttonView.setOnClickListener(this);

        gridView = ViewCompat.requireViewById(itemView, R.id.grid);
        final int orientation = RecyclerView.HORIZONTAL;
        final boolean reverseLayout = false;
        // One span with horizontal orientation lays every tile out in a single scrolling row.
        GridLayoutManager layoutManager = new GridLayoutManager(ctx, 1, orientation, reverseLayout);
        gridView.setLayoutManager(layoutManager);

        // The style string is used twice: it is parsed into a StationLayoutDisplayStyle for
        // sizing, and it is passed unchanged to look up the tile corner radius.
        String style = Dependencies.get().configurationProvider()
                .getConfigurationForStation(station.getId())
                .getFavoritesDisplayStyle();

        Size itemSize = calculateSize(ctx, StationLayoutDisplayStyle.parse(style));
        // The row is exactly one tile high, matching the height given to the adapter.
        gridView.getLayoutParams().height = itemSize.height;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        float outlineCornerRadius = RssItem.Companion.getOutlineCornerRadiusFromRes(ctx.getResources(), style);
        FavoriteGridAdapter favoritesAdapter = new FavoriteGridAdapter(
                inflater, station, outlineCornerRadius, itemSize, this);
        gridView.setAdapter(favoritesAdapter);
    }

    @Override
    public void update(ListItem<StationLayout> item) {
        // The cast relies on the constructor having installed a FavoriteGridAdapter. The item
        // argument is not read: the list always comes fresh from the station's favorite manager,
        // and the whole adapter is redrawn.
        FavoriteGridAdapter gridAdapter = (FavoriteGridAdapter) gridView.getAdapter();
        gridAdapter.setItems(App.ctx().model().getFavoriteManager(station).getFavorites());
        gridAdapter.notifyDataSetChanged();
    }

    @NonNull
    private static Size calculateSize(
            @NonNull Context ctx,
            @NonNull StationLayoutDisplayStyle style) {
        Resources r = ctx.getResources();
        int height = getHeightForDisplayStyle(r, style);
        // Only the height comes from a dimension resource. The width is derived from it by the
        // aspect ratio; for example, a LARGE BOX style takes big_box_size as the height and passes
        // it to widthByHeight.
        int width = style.aspectRatio.widthByHeight(height);
        return new Size(width, height);
    }

    private static int getHeightForDisplayStyle(
            @NonNull Resources r,
            @NonNull StationLayoutDisplayStyle style) {
        int height;
        // BOX and RATIO_16x9 have their own height tables; any other aspect ratio uses the 4x3
        // heights.
        switch (style.aspectRatio) {
            case BOX:
                height = getHeightForBox(r, style.size);
                break;
            case RATIO_16x9:
                height = getHeightFor16x9(r, style.size);
                break;
            default:
                height = getHeightFor4x3(r, style.size);
                break;
        }
        return height;
    }

    private static int getHeightFor4x3(
            @NonNull Resources r,
            @NonNull StationLayoutDisplayStyle.RelativeSize size) {
        int height;
        // SMALL, MEDIUM and LARGE each map to their own dimension; any other size is logged and
        // treated as MEDIUM.
        switch (size) {
            case SMALL:
                height = r.getDimensionPixelSize(R.dimen.small_4x3_height);
                break;
            case MEDIUM:
                height = r.getDimensionPixelSize(R.dimen.medium_4x3_height);
                break;
            case LARGE:
                height = r.getDimensionPixelSize(R.dimen.big_4x3_height);
                break;
            default:
                LogUtils.i(TAG, "Unknown size: Medium 4x3 height used instead.");
                height = r.getDimensionPixelSize(R.dimen.medium_4x3_height);
        }
        return height;
    }

    private static int getHeightFor16x9(@NonNull Resources r, @NonNull StationLayoutDisplayStyle.RelativeSize size) {
        int height;
        // Same mapping as the 4x3 table, using the 16x9 dimensions and the same MEDIUM fallback.
        switch (size) {
            case SMALL:
                height = r.getDimensionPixelSize(R.dimen.small_16x9_height);
                break;
            case MEDIUM:
                height = r.getDimensionPixelSize(R.dimen.medium_16x9_height);
                break;
            case LARGE:
                height = r.getDimensionPixelSize(R.dimen.big_16x9_height);
                break;
            default:
                LogUtils.i(TAG, "Unknown size: Medium 16x9 height used instead.");
                height = r.getDimensionPixelSize(R.dimen.medium_16x9_height);
        }
        return height;
    }

    private static int getHeightForBox(@NonNull Resources r, @NonNull StationLayoutDisplayStyle.RelativeSize size) {
        // Returns directly from each case; an unknown size is logged and gets the medium box size.
        switch (size) {
            case SMALL:
                return r.getDimensionPixelSize(R.dimen.small_box_size);
            case MEDIUM:
                return r.getDimensionPixelSize(R.dimen.medium_box_size);
            case LARGE:
                return r.getDimensionPixelSize(R.dimen.big_box_size);
            default:
                LogUtils.i(TAG, "Unknown size: Medium box height used instead.");
                return r.getDimensionPixelSize(R.dimen.medium_box_size);
        }
    }

    @Override
    public void onClick(View v) {
        // The header button opens the selection screen through startWithList, while the add entry
        // uses start.
        FavoriteSelectActivity.startWithList(v.getContext(), station);
    }

    @Override
    public void onFavoriteItemSelected(@NonNull FavoriteItem item) {
        // A tapped tile routes to the show screen or the program screen, depending on the
        // favorite's program.
        FavoritesHolder.openListOfEpisodes(itemView.getContext(), item);
    }

    @Override
    public void onAddFavoriteSelected() {
        // Called by the adapter when its add entry is picked.
        FavoriteSelectActivity.start(itemView.getContext(), station);
    }

    /**
     * Opens ShowActivity by show id for a show, and program details for other programs. Metrics are
     * attached only when both the source station id and name are present; otherwise null is
     * passed.
     */
    private static void openListOfEpisodes(Context ctx, FavoriteItem item) {
        Program prg = item.getProgram();
        Integer stationId = item.getSourceStationId();
        String stationTitle = item.getSourceStationName();
        if (prg.isShow()) {
            ShowActivity.MetricsBundle metrics = null;
            if (stationId != null && stationTitle != null) {
                metrics = ShowActivity.MetricsBundle.create(stationId, stationTitle);
            }
            // Shows are opened by show id and title, not by passing the Program object.
            ctx.startActivity(ShowActivity.starter(prg.getShowId(), prg.getTitle(), metrics));
        } else {
            ProgramScreenMetricsBundle metrics = null;
            if (stationId != null && stationTitle != null) {
                metrics = ProgramScreenMetricsBundle.create(stationId, stationTitle);
            }
            // Non-show programs pass the whole Program to the details screen.
            ProgramDetailsActivity.start(ctx, prg, metrics);
        }
    }
}
