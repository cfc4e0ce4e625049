// Written in the form view binding generates from res/layout/item_rss_box.xml.
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.calravel.R;

/**
 * Holds the seven views of an item_rss_box view: the category and title texts, the thumbnail
 * container, and the thumbnail, overlay, play-icon and stream-icon images.
 */
public final class ItemRssBoxBinding {
  @NonNull
  public final TextView categoryTextView;

  @NonNull
  public final ImageView overlayImageView;

  @NonNull
  public final ImageView playIconImageView;

  @NonNull
  public final ImageView streamIconImageView;

  @NonNull
  public final ImageView thumbImageView;

  @NonNull
  public final RelativeLayout thumbnailContainer;

  @NonNull
  public final TextView title;

  private ItemRssBoxBinding(@NonNull TextView categoryTextView, @NonNull ImageView overlayImageView, @NonNull ImageView playIconImageView, @NonNull ImageView streamIconImageView, @NonNull ImageView thumbImageView, @NonNull RelativeLayout thumbnailContainer, @NonNull TextView title) {
    this.categoryTextView = categoryTextView;
    this.overlayImageView = overlayImageView;
    this.playIconImageView = playIconImageView;
    this.streamIconImageView = streamIconImageView;
    this.thumbImageView = thumbImageView;
    this.thumbnailContainer = thumbnailContainer;
    this.title = title;
  }

  @NonNull
  public static ItemRssBoxBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // A Java caller passing null despite the annotation fails here, with the message parent,
    // before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.item_rss_box, parent);
    return bind(parent);
  }

  @NonNull
  public static ItemRssBoxBinding bind(@NonNull View rootView) {
    int id;
    // Each break skips the constructor call, and id keeps the failing id for the message below.
    missingId: {
      id = R.id.categoryTextView;
      TextView categoryTextView = rootView.findViewById(id);
      if (categoryTextView == null) {
        break missingId;
      }

      id = R.id.overlayImageView;
      ImageView overlayImageView = rootView.findViewById(id);
      if (overlayImageView == null) {
        break missingId;
      }

      id = R.id.playIconImageView;
      ImageView playIconImageView = rootView.findViewById(id);
      if (playIconImageView == null) {
        break missingId;
      }

      id = R.id.streamIconImageView;
      ImageView streamIconImageView = rootView.findViewById(id);
      if (streamIconImageView == null) {
        break missingId;
      }

      id = R.id.thumbImageView;
      ImageView thumbImageView = rootView.findViewById(id);
      if (thumbImageView == null) {
        break missingId;
      }

      id = R.id.thumbnailContainer;
      RelativeLayout thumbnailContainer = rootView.findViewById(id);
      if (thumbnailContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new ItemRssBoxBinding(categoryTextView, overlayImageView, playIconImageView, streamIconImageView, thumbImageView, thumbnailContainer, title);
    }
    // For example, a layout without the title view yields Missing required view with ID:
    // com.calravel:id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
