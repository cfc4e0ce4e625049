/*
 * Shows a station's segments in a RecyclerView grid, as either RSS tiles or news-river items, with
 * the type chosen once by the station layout's display style. Items come from a
 * SegmentCategoryFilter's filtered list, so filtering changes what every count and lookup sees.
 * When autoscroll applies, the adapter reports a huge count and maps each adapter position back
 * onto the real list by modulo. RSS thumbnails load through the Universal Image Loader, and a
 * ThumbnailInfo stored in each thumbnail view's tag ties each load to the URL the view currently
 * wants. Binding and clicking an ad whose internalId is 0 report underwriting impressions and
 * clicks with a 1-based position.
 */
package com.calravel.pma.feature.main.view.live

import android.content.Context
import android.graphics.Bitmap
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.function.Consumer
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.calravel.App
import com.calravel.R
import com.calravel.commons.lang.LangUtils
import com.calravel.model.StationLayouts
import com.calravel.pma.app.navigation.handleSegmentClick
import com.calravel.pma.feature.main.view.NewsRiverItemAdapter
import com.calravel.pma.feature.main.view.NewsRiverItemView
import com.calravel.pma.feature.main.view.NewsRiverItemViewHolder
import com.calravel.pma.feature.main.view.SegmentCategoryFilter
import com.calravel.pma.feature.nowplaying.view.getColorCompat
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.VisualAd.AdShortInfo
import com.calravel.utils.LogUtils
import com.calravel.utils.StringUtils
import java.lang.reflect.Field
import java.util.regex.Pattern

class RssGridAdapter internal constructor(
        private val context: Context,
        private val stationLayout: StationLayout,
        segments: List<SegmentShortInfo>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private val _displayImageOptions: DisplayImageOptions
    private val _onClickListener: OnClickListener
    private val _thumbnailsLoadingListener: ThumbnailsLoadingListener
    private val _filter: SegmentCategoryFilter = SegmentCategoryFilter(this, segments)
    /**
     * Compared ignoring case, so "NONE" also hides the title and, through it, the overlay.
     */
    private val _textPositionNone: Boolean = "none".equals(stationLayout.textOverlayPosition, ignoreCase = true)
    private val _showAudioIcon: Boolean = context.resources.getBoolean(R.bool.showAudioIcon)
    private val _hideTransparentOverlay: Boolean

    // Endless scrolling: item count is reported as Int.MAX_VALUE and positions wrap around
    private val _isInfinite: Boolean

    override fun getItemCount(): Int {
        val count = getActualItemCount()
        // Only a non-empty list is reported as infinite, so binding never reaches getItem's modulo
        // with a size of zero.
        return if (_isInfinite && count > 0)
            Int.MAX_VALUE
        else
            count
    }

    private fun getActualItemCount(): Int {
        return _filter.filteredSegments.size
    }

    /**
     * With 5 filtered segments, position 12 gives 12 % 5 = 2. In the finite case the position is
     * already in range, so the modulo changes nothing.
     */
    fun getItem(position: Int): SegmentShortInfo =
            _filter.filteredSegments[position % _filter.filteredSegments.size]

    /**
     * Every position gets the same type, so a single adapter never mixes RSS and news-river rows.
     */
    override fun getItemViewType(position: Int) =
            if (stationLayout.displayStyle.displayStyle.size.isForNewsRiver)
                TYPE_NEWS_RIVER
            else
                TYPE_RSS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                TYPE_RSS ->
                    RssItemViewHolder(
                            createRssItemView(),
                            stationLayout
                    )

                TYPE_NEWS_RIVER ->
                    NewsRiverItemViewHolder(createNewsRiverItemView()).apply {
                        this.itemView.setOnClickListener(_onClickListener)
                    }

                else -> error("Unknown view type")
            }

    private fun createNewsRiverItemView(): NewsRiverItemView {
        val style = NewsRiverItemAdapter.evaluateStyleSimple(stationLayout.displayStyle.displayStyle)
        return NewsRiverItemAdapter.createNewsRiverItemView(context, style, stationLayout.displayStyle.displayStyle)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Download and display image from uri
        when (holder) {
            is RssItemViewHolder -> onBindViewHolderRss(holder, position)
            is NewsRiverItemViewHolder -> {
                // This bind sets a new click listener, which replaces the shared listener attached
                // in onCreateViewHolder.
                holder.bind(getItem(position), null, _displayImageOptions)
                holder.itemView.setOnClickListener(OnClickListener(stationLayout))
            }
        }
    }

    /**
     * Each view is set on both branches of its condition, because recycled holders carry
     * visibility and text from the segment they showed before.
     */
    private fun onBindViewHolderRss(holder: RssItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.segmentShortInfo = item

        holder.categoryTextView?.let {
            if (stationLayout.isShowCategoryName) {
                it.visibility = View.VISIBLE

                if (item.category != null) {
                    it.text = Html.fromHtml(item.category)
                } else {
                    // The text is cleared so a recycled holder does not keep the category of its
                    // previous segment.
                    it.text = ""
                }
            } else {
                it.visibility = View.GONE
            }
        }

        // Play icon visibility
        if (item.hasVideo) {
            holder.playIconImageView.visibility = View.VISIBLE
            holder.streamIconImageView.visibility = View.GONE
        } else {
            holder.playIconImageView.visibility = View.GONE
        }

        // Text Area
        val title = item.title
        // When the title is blank, the old title text is left in place but hidden by the INVISIBLE
        // visibility below. INVISIBLE keeps the view's space in the layout, where GONE would not.
        val isTextEmpty = _textPositionNone
                || StringUtils.isBlank(title)

        if (StringUtils.isBlank(title)) {
            holder.itemView.setContentDescription(null)
        } else {
            val segmentTitle = Html.fromHtml(title)
            holder.titleTextView.text = segmentTitle
            holder.itemView.setContentDescription(segmentTitle)
        }

        holder.titleTextView.visibility = if (isTextEmpty) View.INVISIBLE else View.VISIBLE

        // Overlay
        val overlayEmpty = _hideTransparentOverlay || isTextEmpty
        // The overlay only appears behind visible text, and only if the showTransparentOverlay
        // resource allows it.
        holder.overlayImageView.visibility = if (overlayEmpty) View.INVISIBLE else View.VISIBLE

        // Generate new Dfp banner for next request
        item.generateNextDfpUid()

        // Thumbnail Area
        val imageUrl = item.imageUrl

        // Stream Icon
        val showAudioIcon = _showAudioIcon && item.hasAudio && !item.hasVideo
        holder.streamIconImageView.visibility = if (showAudioIcon) View.VISIBLE else View.GONE

        LogUtils.d(TAG, "segment: " + item.title + " image:" + imageUrl)

        // The tag records the URL before the load starts, so the loading listener's check can
        // recognise callbacks that belong to this request.
        ThumbnailInfo.getFrom(holder)
                .updateBy(imageUrl, holder, item)

        ImageLoader.getInstance().displayImage(imageUrl, holder.thumbnailView, _displayImageOptions, _thumbnailsLoadingListener)
        val actualPosition = getActualPosition(position)
        holder.actualPosition = actualPosition

        // This runs on every bind, so scrolling an ad back into view reports another impression.
        if (item.internalId == 0L && item is AdShortInfo) {
            App.ctx()!!.metrics()
                    .analytics()
                    .underwritingImpression(
                            createMetricsParams(item, StationLayouts.getNameForAnalytic(stationLayout), actualPosition)
                    )
        }
    }

    /**
     * Returns the index into the filtered list. Metrics and clicks use it so that wrapped copies
     * of an item report the same position.
     */
    internal fun getActualPosition(position: Int): Int {
        return if (_isInfinite) {
            position % _filter.filteredSegments.size
        } else {
            position
        }
    }

    override fun getFilter(): Filter = _filter

    /**
     * The aspectRatio's closestTo compares drawable names through evalDeclaredAspectRatio, and the
     * first result is used. If nothing is returned, it falls back to no_image. getIdentifier
     * returns 0 when no drawable has that name.
     */
    private val noImageResId: Int
        get() {
            val stringId = stationLayout.displayStyle.displayStyle.aspectRatio
                    .closestTo(getAllNoImageResNames(), Companion::evalDeclaredAspectRatio)
                    .firstOrNull()

            return if (stringId != null) {
                context.resources.getIdentifier(stringId, "drawable", context.packageName)
            } else {
                R.drawable.no_image
            }
        }

    /**
     * Reads every constant in R.drawable by reflection. It keeps names equal to "no_image" or
     * followed by a suffix that fully matches the pattern, such as no_image_16x9. substring(8)
     * strips the 8-character "no_image" prefix.
     */
    private fun getAllNoImageResNames() = R.drawable::class.java
        .fields
        .toList()
        .mapNotNull(this::readIntConst)
        .filter { it.startsWith("no_image") }
        .filter { it.substring(8).run { isEmpty() || this.matches(Regex("_(\\d*?)x(\\d*)")) } }

    /**
     * Fields whose value cannot be read as a static int, or whose id has no resource name, are
     * logged and return null, so mapNotNull drops them.
     */
    private fun readIntConst(field: Field): String? {
        return runCatching {
            val id = field.getInt(null)
            context.resources.getResourceEntryName(id)
        }
                .onFailure { errorLogger("Can't read resource name").accept(it) }
                .getOrNull()
    }

    private fun createRssItemView(): RssItem {
        // The item count passed here is the filtered size when the view is created, not when it is
        // later bound.
        return RssItem.create(context, stationLayout, _filter.filteredSegments.size)
    }

    /**
     * Holds the URL, holder and segment that a thumbnail view last asked for. One instance lives
     * in each view's tag, set in RssItemViewHolder's init, and updateBy overwrites it in place on
     * every bind.
     */
    internal class ThumbnailInfo {
        var url: String? = null
        var holder: RssItemViewHolder? = null
        var info: SegmentShortInfo? = null

        fun updateBy(url: String?, holder: RssItemViewHolder?, info: SegmentShortInfo?): ThumbnailInfo {
            this.url = url
            this.holder = holder
            this.info = info
            return this
        }

        companion object {

            fun getFrom(h: RssItemViewHolder): ThumbnailInfo {
                return getFrom(h.thumbnailView)
            }

            /**
             * The cast assumes the tag was set by RssItemViewHolder. Any other view here fails the
             * cast.
             */
            fun getFrom(view: View): ThumbnailInfo {
                return view.tag as ThumbnailInfo
            }
        }
    }

    internal class OnClickListener(val stationLayout: StationLayout) : View.OnClickListener {
        /**
         * Finds the adapter through the clicked view's parent, so the item view must be a direct
         * child of the RecyclerView. Ad clicks are reported before navigation.
         */
        override fun onClick(v: View) {
            // Get position of clicked element
            val recyclerView = v.parent as RecyclerView

            val adapter = recyclerView.adapter as RssGridAdapter
            val position: Int = recyclerView.getChildAdapterPosition(v)
            // A click while the list is being updated has no position yet.
            if (position == RecyclerView.NO_POSITION) return
            val actualPosition = adapter.getActualPosition(position)
            // getItem is given the raw position because it applies its own modulo.
            val item = adapter.getItem(position)

            if (item.internalId == 0L && item is AdShortInfo) {
                App.ctx()!!.metrics()
                        .analytics()
                        .underwritingClick(
                               createMetricsParams(item, StationLayouts.getNameForAnalytic(stationLayout), actualPosition)
                        )
            }

            // Handle segment click
            handleSegmentClick(v.context, stationLayout, item)
        }
    }

    /**
     * Acts as its own click listener by delegating to a new OnClickListener for the station
     * layout, then registers itself on the item view in init.
     */
    internal class RssItemViewHolder(
            rssItem: RssItem,
            stationLayout: StationLayout
    ) : RecyclerView.ViewHolder(rssItem), View.OnClickListener by OnClickListener(stationLayout) {

        val playIconImageView: ImageView = rssItem.playIconImageView
        val titleTextView: TextView = rssItem.titleTextView
        val thumbnailView: ImageView = rssItem.thumbnailImageView
        val categoryTextView: TextView? = rssItem.categoryTextView
        val streamIconImageView: ImageView = rssItem.streamIconImageView
        val overlayImageView: View = rssItem.overlayImageView
        val mStationLayout: StationLayout = stationLayout

        // Segment, which is displayed
        var segmentShortInfo: SegmentShortInfo? = null
        var actualPosition: Int = 0

        init {
            // A fresh ThumbnailInfo is set here for the later getFrom calls to cast.
            this.thumbnailView.tag = ThumbnailInfo()
            rssItem.setOnClickListener(this)
        }
    }

    internal class ThumbnailsLoadingListener(context: Context) : SimpleImageLoadingListener() {
        // Background color shown while a thumbnail is loading
        private val mImageLoadingBgColor: Int = context.resources.getColorCompat(R.color.image_loading_bg, null)

        /**
         * Callbacks for a URL the view no longer wants are ignored, so a recycled view does not
         * take the loading background from a stale request.
         */
        override fun onLoadingStarted(url: String?, view: View) {
            if (!check(url, view)) {
                return
            }

            // Show background while loading image
            view.setBackgroundColor(mImageLoadingBgColor)
        }

        /**
         * Clears the loading background without the URL check that onLoadingStarted applies.
         */
        override fun onLoadingComplete(imageUri: String?, view: View, loadedImage: Bitmap?) {
            view.background = null
        }

        private fun check(url: String?, view: View?): Boolean {
            if (view == null) {
                return false
            }

            return LangUtils.equals(ThumbnailInfo.getFrom(view).url, url)
        }
    }

    companion object {
        private const val TAG = "RssGridAdapter"
        private const val TYPE_RSS = 0
        private const val TYPE_NEWS_RIVER = 1

        /**
         * Parse failures, such as an empty number group in "_x9" whose toInt throws, are logged
         * and give negative infinity.
         */
        internal fun evalDeclaredAspectRatio(resName: String): Float {
            return runCatching { parseResName(resName) }
                    .onFailure { errorLogger("Can't parse no_image name format").accept(it) }
                    .getOrDefault(Float.NEGATIVE_INFINITY)
        }

        /**
         * "no_image" gives 1. "no_image_16x9" gives the suffix "_16x9", so w=16 and h=9, giving
         * about 1.78. A width of 0 gives positive infinity, and a suffix with no match gives
         * negative infinity.
         */
        private fun parseResName(resName: String): Float {
            val s = resName.substring(8)
            return if (s.isEmpty()) {
                1f
            } else {
                val matcher = Pattern.compile("_(\\d*?)x(\\d*)").matcher(s)
                if (matcher.find()) {
                    val w = matcher.group(1)!!.toInt().toFloat()
                    val h = matcher.group(2)!!.toInt().toFloat()
                    if (w == 0f) {
                        Float.POSITIVE_INFINITY
                    } else {
                        w / h
                    }
                } else {
                    Float.NEGATIVE_INFINITY
                }
            }
        }

        internal fun errorLogger(msg: String): Consumer<Throwable> {
            return Consumer<Throwable> { e: Throwable -> Log.w(TAG, msg, e) }
        }

        internal fun createMetricsParams(info: AdShortInfo, layout: String, position: Int): UnderwritingOpParams {
            // actualPosition 0 is sent as "1", so reported positions are 1-based.
            return UnderwritingOpParams(info.extra, layout, (position+1).toString())
        }
    }

    init {
        // The same drawable is used for an empty URL and for a failed load.
        val defaultImage = noImageResId

        // resetViewBeforeLoading clears a recycled view's old image before the new one loads.
        // ARGB_4444 uses half the memory of ARGB_8888, at the cost of colour depth.
        _displayImageOptions = DisplayImageOptions.Builder()
                .showImageForEmptyUri(defaultImage)// resource or drawable
                .showImageOnFail(defaultImage) // resource or drawable
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_4444)
                .build()

        _onClickListener = OnClickListener(stationLayout)

        _thumbnailsLoadingListener = ThumbnailsLoadingListener(context)

        _hideTransparentOverlay = !context.resources.getBoolean(R.bool.showTransparentOverlay)

        // Endless scrolling is enabled only when autoscroll has a positive delay, the layout is
        // not fit-width, and touch accessibility is off.
        _isInfinite = stationLayout.autoscrollDelay > 0
                && !stationLayout.isFitWidth
                && !App.isAccessibilityWithTouchEnabled()
    }


}
