/*
 * Builds a news card entirely in code as a LinearLayout. A text column holds the title, a summary
 * of up to three lines and an audio icon that starts hidden. An optional thumbnail is sized from
 * the aspect ratio. The Style chooses the layout: the orientation, whether a thumbnail exists and
 * which side of the column it sits on. After construction, only the setters change the card, and
 * the image setter does nothing for NO_THUMB.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calravel.commons.android.util.Ui
import com.calravel.rbm.data.StationLayoutDisplayStyle.AspectRatio
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/** A news river card: title, summary and audio icon, with a thumbnail placed by [Style]. */
class NewsRiverItemView(context: Context, style: Style, aspectRatio: AspectRatio) : LinearLayout(context) {

    /** RIGHT and LEFT are list rows with the thumbnail at that side; the others are cards. */
    enum class Style(val isListItem: Boolean = false) { RIGHT(true), LEFT(true), NO_THUMB, LARGE_THUMB, DEFAULT }

    private val title = TextView(context).apply { textSize = 16f }
    private val text = TextView(context).apply { maxLines = 3 }
    private val audioIcon = ImageView(context).apply {
        // The audio icon is a plain square of one color, not an image. It stays GONE until
        // setDisplayAudioIcon(true).
        setImageDrawable(ColorDrawable(Color.rgb(0xE5, 0x39, 0x35)))
        visibility = View.GONE
    }
    /**
     * NO_THUMB creates no thumbnail view, so setImage has nothing to load into.
     */
    private val thumb = if (style == Style.NO_THUMB) null else ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    init {
        val pad = Ui.dp2px(context, 8f)
        setPadding(pad, pad, pad, pad)
        // LARGE_THUMB stacks the thumbnail above the text. Every other style places them side by
        // side.
        orientation = if (style == Style.LARGE_THUMB) VERTICAL else HORIZONTAL
        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(pad, 0, pad, 0)
            addView(title)
            addView(text)
            val icon = Ui.dp2px(context, 16f)
            addView(audioIcon, LayoutParams(icon, icon))
        }
        if (thumb != null) {
            val thumbParams = if (style == Style.LARGE_THUMB) {
                val w = Ui.getDisplayWidthPixels(context)
                // The height is derived from the display width, using the ratio's width at a
                // height of 100, with integer division. If widthByHeight(100) were 150, a 1080 px
                // display would get 1080 * 100 / 150 = 720 px.
                LayoutParams(LayoutParams.MATCH_PARENT, w * 100 / aspectRatio.widthByHeight(100))
            } else {
                // List and card thumbnails have a fixed 64 dp height, and the aspect ratio gives
                // their width.
                val h = Ui.dp2px(context, 64f)
                LayoutParams(aspectRatio.widthByHeight(h), h)
            }
            addView(thumb, thumbParams)
        }
        // Inserting the column at index 0 for RIGHT puts it before the thumbnail, so the image
        // ends up on the right. Other styles append the column after it. In a horizontal row,
        // width 0 with weight 1 lets the column take whatever space the thumbnail leaves.
        addView(column, if (style == Style.RIGHT) 0 else childCount,
            if (orientation == VERTICAL) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            else LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitle(s: CharSequence?) {
        title.text = s
    }

    fun setText(s: CharSequence?) {
        text.text = s
    }

    fun setImage(url: String?, options: DisplayImageOptions?) {
        thumb?.let { ImageLoader.getInstance().displayImage(url, it, options) }
    }

    fun setDisplayAudioIcon(display: Boolean) {
        audioIcon.visibility = if (display) View.VISIBLE else View.GONE
    }

    fun setTitleColor(colorRes: Int) {
        // colorRes is a color resource id, resolved against the view's context when the method is
        // called.
        title.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    fun setTextColor(colorRes: Int) {
        text.setTextColor(ContextCompat.getColor(context, colorRes))
    }
}
