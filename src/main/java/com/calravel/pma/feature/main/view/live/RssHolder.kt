/*
 * Shows a station layout's RSS segment feed in a RecyclerView, either as a vertical grid sized to
 * the screen width or as a horizontally scrolling strip, with an optional filter bar and timed
 * autoscroll. update reads the RssGridState carried by the list item and stores it in mState. If
 * the state already has data, update shows the grid and restores the saved scroll position;
 * otherwise it shows a progress bar, and accept later draws the feed with a fade-in. The scroll
 * listener and filter callbacks write position, offset and filter index back into mState.
 */
package com.calravel.pma.feature.main.view.live

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Filter
import android.widget.Filterable

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calravel.App
import com.calravel.R
import com.calravel.async.AsyncExtra
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks
import com.calravel.commons.android.util.Ui
import com.calravel.commons.func.Consumer
import com.calravel.databinding.ItemLiveRssBinding
import com.calravel.pma.feature.main.enitity.SegmentFeed
import com.calravel.pma.feature.main.interactor.DisplayFeatureResolver
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.impl.TimeUtils

import kotlin.math.max
import kotlin.math.min

class RssHolder(parent: ViewGroup, holderContext: Holder.HolderContext) : Holder(R.layout.item_live_rss, parent), Consumer<SegmentFeed>, DefaultActivityLifecycleCallbacks {

	private val vb = ItemLiveRssBinding.bind(itemView)

	private val gridView: RecyclerView = vb.newsGridView.apply {
		addOnScrollListener(ScrollListener())
		isVerticalScrollBarEnabled = false
	}

	/**
	 * Assigned in update; showGrid, updateFilter and the listeners dereference it with !!, so
	 * update must run before any of them.
	 */
	var mState: RssGridState? = null

	/**
	 * Left padding at construction, which updLayoutManagerScroll compares against to avoid adding
	 * the extra padding twice.
	 */
	private val gridPaddingLeft = gridView.paddingLeft

	private val autoscroll = Autoscroll()

	private val rssItemSpacingPx = Ui.dp2px(parent.context, RssItem.ITEM_SPACING_DP)

	private val spaceItemDecoration = SpaceItemDecoration(rssItemSpacingPx)

	init {
		gridView.addItemDecoration(spaceItemDecoration)
	}

	override fun update(item: ListItem<StationLayout>) {
		val layout = item.value
		val state = item.extra as RssGridState
		// The true branch dereferences state.data, so requestData returning true implies the data
		// is present.
		val update = state.requestData()
		// Replaced before showGrid because updateFilter reads filterPos from mState; this holder
		// is passed as the consumer that accept implements.
		this.mState = AsyncExtra.refresh(this.mState, state, this)
		if (update) {
			showGrid(layout, state.data!!)
			(gridView.layoutManager as LinearLayoutManager)
					.scrollToPositionWithOffset(state.position, state.scrollDx)
		} else {
			// Detaching the filter callbacks stops them from writing filter positions into the
			// newly bound state.
			Ui.setDisplaying(vb.filter, false)
			vb.filter.setOnCancelListener(null)
			vb.filter.setOnItemSelectListener(null)

			vb.progressBar.visibility = View.VISIBLE
			gridView.visibility = View.INVISIBLE
			gridView.adapter = null
			// With null items, this only sets the grid height (from zero items) and leaves the
			// layout manager untouched.
			updLayoutManager(layout, null)
		}
	}

	override fun accept(segmentFeed: SegmentFeed) {
		animatedUpdateWith(segmentFeed)
	}

	private fun animatedUpdateWith(data: SegmentFeed) {
		val context = gridView.context
		gridView.isFocusable = false

		AnimationUtils.loadAnimation(context, R.anim.fadein).run {
			reset()
			gridView.startAnimation(this)
		}
		// The layout comes from mState, so accept needs a prior update.
		val layout = mState!!.stationLayout
		showGrid(layout, data)
	}

	private fun showGrid(stationLayout: StationLayout, data: SegmentFeed) {
		// A fit-width river style keeps only the first verticalCount segments.
		val list = if (stationLayout.isFitWidth && stationLayout.isRssButRiverDisplayStyle)
			data.segmentShortInfos.take(stationLayout.verticalCount)
		else
			data.segmentShortInfos

		val context = gridView.context
		val adapter = RssGridAdapter(context, stationLayout, list)
		updateFilter(stationLayout, data, adapter)
		updLayoutManager(stationLayout, list)
		gridView.adapter = adapter

		Ui.setDisplaying(vb.progressBar, false)
		Ui.setDisplaying(gridView, true)

		// A negative delay is clamped to zero, which keeps autoscroll off below.
		val autoscrollDelay = TimeUtils.seconds(max(stationLayout.autoscrollDelay, 0))

		autoscroll.stop()

		if (autoscrollDelay > 0 && stationLayout.isFitWidth.not() && App.isAccessibilityWithTouchEnabled().not()) {
			autoscroll.start(autoscrollDelay)

			// Unregistering first keeps repeated showGrid calls from registering this callback
			// more than once.
			App.ctx()!!.unregisterActivityLifecycleCallbacks(this)
			App.ctx()!!.registerActivityLifecycleCallbacks(this)
		}
	}

	override fun onActivityStopped(activity: Activity) {
		// Identity check against the item view's context, so only the stop of this holder's own
		// activity halts autoscroll.
		if (activity === context) {
			autoscroll.stop()
			App.ctx()!!.unregisterActivityLifecycleCallbacks(this)
		}
	}

	private val context: Context
		get() = itemView.context

	private fun updateFilter(stationLayout: StationLayout, feed: SegmentFeed, filterable: Filterable) {
		val filterCriteria = DisplayFeatureResolver.getFilterCriteria(stationLayout, feed)
				.filterNotNull()
		val displaying = filterCriteria.isNotEmpty()

		Ui.setDisplaying(vb.filter, displaying)
		if (!displaying) {
			return
		}

		vb.filter.setItems(filterCriteria)

		// -1 means no criterion is selected.
		val filterPos = mState!!.filterPos

		val filter = filterable.filter
		// After each filtering pass, the grid height is recomputed from the number of matching
		// items.
		val listener = Filter.FilterListener { count ->
			val parentWidth = Ui.getDisplayWidthPixels(context)
			vb.newsGridView.layoutParams.height = resolveGridHeight(stationLayout, parentWidth, count)
		}
		// Re-applies the filter chosen before the holder was rebound.
		if (filterPos != -1) {
			vb.filter.setChecked(filterPos, true)
			filter.filter(filterCriteria[filterPos], listener)
		}
		vb.filter.setOnItemSelectListener { s, filterPos ->
			filter.filter(s, listener)

			mState!!.filterPos = filterPos
		}
		vb.filter.setOnCancelListener {
			filter.filter(null, listener)
			mState!!.filterPos = -1
		}
	}

	private fun updLayoutManager(stationLayout: StationLayout, infos: List<SegmentShortInfo>?) {
		val size = infos?.size ?: 0
		val parent = Ui.getDisplayWidthPixels(context)
		if (stationLayout.isRssButRiverDisplayStyle) {
			gridView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
		} else {
			gridView.layoutParams.height = resolveGridHeight(stationLayout, parent, size)
		}

		if (infos == null) {
			return
		}

		if (stationLayout.isFitWidth) {
			updLayoutManagerFitWidth(stationLayout, parent, infos.size)
		} else {
			updLayoutManagerScroll(stationLayout)
		}
	}

	/**
	 * Height is rows × item height + (rows + 1) spacings + an optional category strip; for 2 rows
	 * that is 2·itemHeight + dp2px(3·ITEM_SPACING_DP) + category height.
	 */
	private fun resolveGridHeight(stationLayout: StationLayout, parentWidth: Int, itemCount: Int): Int {
		val numberOfRows = rowsNumber(stationLayout, parentWidth, itemCount)

		val categoryHeight = if (stationLayout.isShowCategoryName)
			Ui.dp2px(context, RSS_CATEGORY_HEIGHT) else 0
		val rowsSpacing = Ui.dp2px(context, (numberOfRows + 1) * RssItem.ITEM_SPACING_DP)

		return numberOfRows * RssItem.resolveHeight(stationLayout, parentWidth) + rowsSpacing + categoryHeight
	}

	/**
	 * For a fit-width non-river layout, rows shrink to what the items fill; 7 items in 3 columns
	 * give 7/3 = 2 full rows plus 1 partial row = 3, capped by verticalCount. getColumns never
	 * returns less than 1, so the division is defined.
	 */
	private fun rowsNumber(stationLayout: StationLayout, parentWidth: Int, itemCount: Int): Int {
		var verticalCount = stationLayout.verticalCount
		if (stationLayout.isFitWidth && !stationLayout.isRssButRiverDisplayStyle) {
			val columns = getColumns(stationLayout, parentWidth, 0)
			val partialRow = if (itemCount % columns == 0) 0 else 1
			verticalCount = min(verticalCount, itemCount / columns + partialRow)
		}
		return verticalCount
	}

	private fun updLayoutManagerFitWidth(stationLayout: StationLayout, parentWidth: Int, size: Int) {
		gridView.isHorizontalScrollBarEnabled = false

		// Passing the item count lets the span count drop to the number of items when there are
		// fewer than fit.
		val columns = getColumns(stationLayout, parentWidth, size)
		val layoutManager = gridView.layoutManager as GridLayoutManager
		layoutManager.reverseLayout = false
		layoutManager.orientation = GridLayoutManager.VERTICAL
		layoutManager.spanCount = columns

		spaceItemDecoration.setSpace(itemSpaceFor(stationLayout))
	}

	private fun updLayoutManagerScroll(stationLayout: StationLayout) {
		val paddingExtra = gridView.resources.getDimensionPixelSize(R.dimen.stationLayoutRssHorizontalGridPaddingLeftExtra)
		// Adds the padding once; a holder bound again to a scroll layout already has it.
		if (paddingExtra != 0 && gridView.paddingLeft == gridPaddingLeft) {
			increaseLeftPadding(gridView, paddingExtra)
		}
		gridView.isHorizontalScrollBarEnabled = true

		val rows = stationLayout.verticalCount
		val layoutManager = gridView.layoutManager as GridLayoutManager
		layoutManager.reverseLayout = false
		layoutManager.orientation = GridLayoutManager.HORIZONTAL
		layoutManager.spanCount = rows

		spaceItemDecoration.setSpace(itemSpaceFor(stationLayout))
	}

	private fun itemSpaceFor(stationLayout: StationLayout) =
			if (stationLayout.isRssButRiverDisplayStyle) 0 else rssItemSpacingPx

	/**
	 * Example: width 1000 px, spacing 10 px, item width 300 px gives (1000 − 10) / (300 + 10) = 3
	 * columns. Two items give 2 columns; 0 or 3+ items give 3. River or fit-width styles give 1.
	 */
	private fun getColumns(stationLayout: StationLayout, parentWidth: Int, itemCount: Int): Int {
		val rssItemWidth = if (stationLayout.isRssButRiverDisplayStyle)
			null
		else
			RssItem.resolveWidthForFixedSize(stationLayout.displayStyle)

		val maxColumns = if (stationLayout.displayStyle.isFitWidth || rssItemWidth == null)
			1
		else
			((parentWidth - rssItemSpacingPx) / (rssItemWidth + rssItemSpacingPx)).toInt()

		return if (itemCount in 1 until maxColumns) itemCount else max(maxColumns, 1)
	}

	private val StationLayout.isRssButRiverDisplayStyle: Boolean
		get() = displayStyle.displayStyle.size.isForNewsRiver

	/**
	 * The Handler is created without a looper argument, so it uses the looper of the constructing
	 * thread. Each handled message re-posts a copy of itself with the same delay, forming a loop
	 * that only stop breaks.
	 */
	private inner class Autoscroll : Handler() {
		private val MSG_AUTOSCROLL = 1

		private var stopped = true

		fun start(delayMs: Long) {
			stopped = false
			// The delay rides in arg1 so each repeat can reuse it.
			sendMessageDelayed(obtainMessage(MSG_AUTOSCROLL, delayMs.toInt(), 0), delayMs)
		}

		fun stop() {
			stopped = true
			removeMessages(MSG_AUTOSCROLL)
		}

		public override fun handleMessage(msg: Message) {
			// Also drops a message that was already being dispatched when stop ran.
			if (stopped) {
				return
			}
			if (msg.what != MSG_AUTOSCROLL) {
				return
			}
			scrollSegments()
			// A copy is sent because the dispatched message is recycled once handling returns.
			sendMessageDelayed(Message.obtain(msg), msg.arg1.toLong())
		}

		private fun scrollSegments() {
			vb.run {
				newsGridView.post {
					val distance = getDistance(newsGridView)
					if (distance == 0) {
						return@post
					}
					// At the right end the strip returns to the first item instead of scrolling
					// further.
					if (newsGridView.canScrollHorizontally(1)) {
						newsGridView.smoothScrollBy(distance, 0)
					} else {
						newsGridView.smoothScrollToPosition(0)
					}
				}
			}
		}

		/**
		 * Example: container 1000 px, first child at x 0, 300 px wide, no margins, 10 px space, so
		 * itemWidth is 310. Then 500 − 310 = 190, 190 % 310 = 190, and 150 − 190 = −40, which is
		 * non-positive and becomes 270. Returns 0 when there is no child, and scrollSegments then
		 * skips the step.
		 */
		private fun getDistance(gridView: RecyclerView): Int {
			val containerWidth = gridView.width
			val childView = gridView.getChildAt(0) ?: return 0

			val childWidth = childView.width
			// The step width includes margins and the decoration space, matching the spacing
			// actually laid out.
			val itemWidth = childWidth + getHorizontalMargin(childView.layoutParams as RecyclerView.LayoutParams) + spaceItemDecoration.getSpace()
			val currentX = childView.x
			var distance = (childWidth / 2f - ((containerWidth / 2f) - (currentX + itemWidth)) % itemWidth).toInt()

			if (distance <= 0) {
				distance += itemWidth
			}

			return distance
		}

		private fun getHorizontalMargin(marginParams: ViewGroup.MarginLayoutParams) =
				marginParams.leftMargin + marginParams.rightMargin
	}

	private inner class ScrollListener : RecyclerView.OnScrollListener() {

		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			val layoutManager = recyclerView.layoutManager as LinearLayoutManager
			val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
			val childAt = layoutManager.getChildAt(0) ?: return

			// Saved on every scroll-state change so update can restore them with
			// scrollToPositionWithOffset.
			mState!!.scrollDx = childAt.left
			mState!!.position = firstVisiblePosition
		}
	}

	companion object {
		const val TAG = "RssHolder"

		const val RSS_CATEGORY_HEIGHT = 20f

		/**
		 * Only the left padding changes; the other three sides are kept.
		 */
		internal fun increaseLeftPadding(view: View, extra: Int) {
			view.setPadding(view.paddingLeft + extra, view.paddingTop, view.paddingRight, view.paddingBottom)
		}
	}
}
