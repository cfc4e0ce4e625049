// Written in the form view binding generates from res/layout/item_live_rss.xml.
package com.calravel.databinding;

import android.view.View;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.calravel.R;
import com.calravel.pma.feature.main.view.CategoryFilterView;

/**
 * Holds the category filter, the news grid and the progress bar of an item_live_rss view, each
 * found once and then read as a field.
 */
public final class ItemLiveRssBinding {
  @NonNull
  public final CategoryFilterView filter;

  @NonNull
  public final RecyclerView newsGridView;

  @NonNull
  public final ProgressBar progressBar;

  private ItemLiveRssBinding(@NonNull CategoryFilterView filter, @NonNull RecyclerView newsGridView, @NonNull ProgressBar progressBar) {
    this.filter = filter;
    this.newsGridView = newsGridView;
    this.progressBar = progressBar;
  }

  @NonNull
  public static ItemLiveRssBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump past the return to the single error path
    // below, with id still holding the id that failed.
    missingId: {
      id = R.id.filter;
      CategoryFilterView filter = rootView.findViewById(id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.newsGridView;
      RecyclerView newsGridView = rootView.findViewById(id);
      if (newsGridView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      return new ItemLiveRssBinding(filter, newsGridView, progressBar);
    }
    // getResourceName gives the package:type/entry form, so a missing filter yields
    // com.calravel:id/filter in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
