/*
 * Fills a RecyclerView grid with favorite thumbnails and always ends it with an "add new" tile.
 * setItems copies the favorites and appends the shared ITEM_ADD_NEW sentinel, and getItemViewType
 * treats only the last position as the add tile, so the two stay in step. Each holder sizes its
 * item view from the given Size plus 5dp side margins and gives it a rounded outline through
 * RssItem's extension. A click goes to the listener, either with the bound FavoriteItem or as a
 * request to add a new one. setItems makes no notify call of its own.
 */
package com.calravel.pma.feature.main.view.live

import android.graphics.Color
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.ImageLoader
import com.calravel.R
import com.calravel.commons.extension.androidx.core.requireViewByIdCompat
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Station
import com.calravel.utils.Size
import com.calravel.utils.UiUtils

class FavoriteGridAdapter(
    private val inflater: LayoutInflater,
    val station: Station,
    val radius: Float,
    private val size: Size,
    private val listener: OnFavoriteItemSelectedListener
) : RecyclerView.Adapter<FavoriteGridAdapter.Holder>() {
    /**
     * Holds the favorites followed by the trailing sentinel; the initial capacity is 10.
     */
    private val items: MutableList<FavoriteItem> = ArrayList(10)

    companion object {
        // One shared sentinel holding only an empty Program; the add tile's update ignores it.
        private val ITEM_ADD_NEW = FavoriteItem(null, null, Program(), null, null)
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_ADD_NEW = 1
    }

    /**
     * Example: 3 favorites give 4 items, where positions 0–2 are favorites and position 3 is the
     * add tile.
     */
    fun setItems(favorites: Collection<FavoriteItem>) {
        items.clear()
        items.addAll(favorites)
        items.add(ITEM_ADD_NEW)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        if (viewType == VIEW_TYPE_ITEM) FavoriteItemHolder(inflater, parent, radius, size, listener)
        else AddFavoriteHolder(inflater, parent, radius, size, listener)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.update(items[position])
    }

    /**
     * After setItems with no favorites, itemCount is 1 and position 0 is the add tile; before any
     * setItems, itemCount is 0.
     */
    override fun getItemViewType(position: Int) =
        if (position != itemCount - 1) VIEW_TYPE_ITEM else VIEW_TYPE_ADD_NEW

    override fun getItemCount() = items.size

    private class AddFavoriteHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        radius: Float,
        size: Size,
        listener: OnFavoriteItemSelectedListener
    ) : Holder(inflater, R.layout.thumbnail_add_new, parent), View.OnClickListener {
        private val mListener: OnFavoriteItemSelectedListener

        companion object {
            /**
             * The icon text is min/1.5 px, so a min of 300 gives 200 px. Padding uses integer
             * division: min 300 gives padding 12 and 14dp text, while min 200 (not above 200)
             * gives padding 5 and 10dp text.
             */
            fun createView(v: View, size: Size): View {
                val min = Math.min(size.width, size.height)
                v.requireViewByIdCompat<TextView>(android.R.id.icon).also {
                    it.setTextColor(Color.parseColor("#B4B4B4"))
                    it.setTextSize(COMPLEX_UNIT_PX, min / 1.5f)
                }
                v.requireViewByIdCompat<TextView>(android.R.id.text1).also {
                    it.setTextColor(Color.parseColor("#B4B4B4"))
                    if (min > 200) {
                        val padding = min / 25
                        it.setPadding(padding, padding, padding, padding)
                        it.setTextSize(COMPLEX_UNIT_DIP, 14f)
                    } else {
                        val padding = min / 40
                        it.setPadding(padding, padding, padding, padding)
                        it.setTextSize(COMPLEX_UNIT_DIP, 10f)
                    }
                }
                return v
            }
        }

        /**
         * The width adds both margins to size.width, and the same margin is set on each side.
         */
        init {
            val margin = UiUtils.dp2px(5)
            (itemView.layoutParams as RecyclerView.LayoutParams).also {
                it.height = size.height
                it.width = size.width + margin * 2
                it.leftMargin = margin
                it.rightMargin = margin
            }
            this.mListener = listener
            createView(itemView, size)
            // with(RssItem) brings the outline extension into scope; this tile passes an explicit
            // fill color, while favorite tiles use the default.
            with(RssItem) {
                itemView.setBackgroundRoundRectOutline(radius, Color.parseColor("#DCDCDC"))
            }
            itemView.setOnClickListener(this)
        }

        override fun update(item: FavoriteItem) {
            // The add-new tile shows no item data.
        }

        override fun onClick(v: View) {
            mListener.onAddFavoriteSelected()
        }
    }

    private class FavoriteItemHolder(
        inflater: LayoutInflater,
        root: ViewGroup,
        radius: Float,
        size: Size,
        listener: OnFavoriteItemSelectedListener
    ) : Holder(inflater, R.layout.thumbnail,
        root), View.OnClickListener {
        /**
         * Stays null until the first update, so a click before binding sends null to the listener.
         */
        private var favoriteItem: FavoriteItem? = null
        private val imageView: ImageView
        private val listener: OnFavoriteItemSelectedListener
        private val textView: TextView

        init {
            this.listener = listener
            imageView = itemView.findViewById(android.R.id.background)
            textView = itemView.findViewById(android.R.id.title)
            val margin = UiUtils.dp2px(5)
            (itemView.layoutParams as RecyclerView.LayoutParams).also {
                it.height = size.height
                it.width = size.width + margin * 2
                it.leftMargin = margin
                it.rightMargin = margin
            }
            itemView.setOnClickListener(this)
            with(RssItem) {
                itemView.setBackgroundRoundRectOutline(radius)
            }
        }

        /**
         * Only the thumbnail is loaded, asynchronously through ImageLoader from thumbUrl; textView
         * is not set here.
         */
        override fun update(item: FavoriteItem) {
            favoriteItem = item
            ImageLoader.getInstance().displayImage(item.thumbUrl, imageView)
        }

        override fun onClick(v: View) {
            listener.onFavoriteItemSelected(favoriteItem)
        }
    }

    /**
     * Holders inflate with attachToRoot false, leaving RecyclerView to attach the view.
     */
    abstract class Holder protected constructor(inflater: LayoutInflater, layoutResId: Int, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(layoutResId, parent, false)) {
        abstract fun update(item: FavoriteItem)
    }

    interface OnFavoriteItemSelectedListener {
        fun onFavoriteItemSelected(item: FavoriteItem?)
        fun onAddFavoriteSelected()
    }
}
