/*
 * Fills a NewsRiverItemView from one SegmentShortInfo and colors the card by the segment's airing
 * state. The audio-icon resource flag is read once per holder. bind runs on every rebind and sets
 * the title, image, summary text, audio icon, click handling and colors, in that order.
 */
package com.calravel.pma.feature.main.view;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.pma.feature.main.interactor.AiringState;
import com.calravel.rbm.data.SegmentShortInfo;

import java.util.Optional;

public class NewsRiverItemViewHolder extends RecyclerView.ViewHolder {
    private final boolean mShowAudioIcon;

    public NewsRiverItemViewHolder(NewsRiverItemView newsRiverItemView) {
        super(newsRiverItemView);
        mShowAudioIcon = newsRiverItemView.getResources().getBoolean(R.bool.showAudioIcon);
    }

    public void bind(
            SegmentShortInfo segmentShortInfo,
            NewsRiverItemAdapter.OnItemClickListener onItemClickListener,
            DisplayImageOptions displayImageOptions) {

        NewsRiverItemView itemView = (NewsRiverItemView) this.itemView;
        itemView.setTitle(segmentShortInfo.title);
        itemView.setImage(segmentShortInfo.getImageUrl(), displayImageOptions);
        // Image tags are removed before the summary is parsed as HTML. The pattern deletes each
        // closing </img> tag and each <img …> up to its first '>'; for example, a<img src=x>b
        // becomes ab.
        itemView.setText(Ui.fromHtml(
                segmentShortInfo.getSummary().replaceAll("(?:</img>)|(?:<img.+?>)", "")));
        // The icon shows only when both the resource flag and the segment's hasAudio are true.
        itemView.setDisplayAudioIcon(mShowAudioIcon && segmentShortInfo.hasAudio);
        if (onItemClickListener != null) {
            // The listener captures this segment, so a tap reports the item that was bound last.
            itemView.setOnClickListener(view -> onItemClickListener.onItemClick(segmentShortInfo));
        }

        // AiringState.airingState can yield null; in that case the card falls back to the default
        // colors.
        Optional<AiringState> currentAiringState = Optional.ofNullable(AiringState.airingState(segmentShortInfo));
        currentAiringState.ifPresentOrElse(this::setColorsFor, this::setDefaultColors);
    }

    /**
     * Maps each handled airing state to its own set of background, title and secondary-text color
     * resources.
     */
    private void setColorsFor(AiringState airingState) {
        switch (airingState) {
            case EXPIRED:
                setColors(R.color.river_card_expired_background, R.color.river_card_expired_text_primary,
                        R.color.river_card_expired_text_secondary);
                break;
            case ENABLED:
                setColors(R.color.river_card_enabled_background, R.color.river_card_enabled_text_primary,
                        R.color.river_card_enabled_text_secondary);
                break;
            case FUTURE:
                setColors(R.color.river_card_future_background, R.color.river_card_future_text_primary,
                        R.color.river_card_future_text_secondary);
                break;
        }
    }

    private void setDefaultColors() {
        setColors(R.color.river_card_background, R.color.river_card_text_primary,
                R.color.river_card_text_secondary);
    }

    /**
     * Receives R.color resource ids and hands them on unchanged to the view's setters.
     */
    private void setColors(int background, int titleColor, int descriptionColor) {
        NewsRiverItemView itemView = (NewsRiverItemView) this.itemView;
        itemView.setBackgroundResource(background);
        itemView.setTitleColor(titleColor);
        itemView.setTextColor(descriptionColor);
    }
}
