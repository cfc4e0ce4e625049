package com.calravel.pma.feature.main.view.live

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape
import android.graphics.drawable.ShapeDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.calravel.App
import com.calravel.R
import com.calravel.commons.android.app.Ctx
import com.calravel.commons.android.util.Ui
import com.calravel.databinding.ItemRssBoxBinding
import com.calravel.model.ScreenSize
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.calravel.rbm.data.StationLayoutDisplayStyle2

import java.util.Locale

import kotlin.math.sqrt

class RssItem(
    context: Context,
    private val stationLayout: StationLayout,
    private val count: Int
) : LinearLayout(context) {

    companion object {
        private const val TAG = "RssItem"
        const val ITEM_SPACING_DP = 10f

        fun create(context: Context, stationLayout: StationLayout, count: Int): RssItem {
            return RssItem(context, stationLayout, count)
        }

        /**
         * Retrieves the outline corner radius for a `StationLayoutSegment` based on its
         * `StationLayoutDisplayStyle`.
         */
        fun getOutlineCornerRadiusFromRes(
            resources: Resources, value: String?
        ): Float {
            // Null maps to "", which reaches the else branch and the default corner radius.
            // Lowercasing with Locale.ROOT keeps matching independent of the device locale.
            val dimensionResId = when (value?.lowercase(Locale.ROOT) ?: "") {
                "largefitwidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeFitWidth
                "mediumfitwidth", "medfitwidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumFitWidth
                "smallfitwidth" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallFitWidth
                "largebox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeBox
                "mediumbox", "medbox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumBox
                "smallbox" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallBox
                "large4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLarge4x3
                "medium4x3", "med4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMedium4x3
                "small4x3" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmall4x3
                "large16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLarge16x9
                "medium16x9", "med16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMedium16x9
                "small16x9" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmall16x9
                "largerect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusLargeRect
                "mediumrect", "medrect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusMediumRect
                "smallrect" -> R.dimen.stationLayoutSegmentOutlineCornerRadiusSmallRect
                else -> R.dimen.stationLayoutSegmentOutlineCornerRadius
            }
            return resources.getDimension(dimensionResId)
        }

        /**
         * Sets a rounded-rectangle background and clips the view by its Outline.
         *
         * @param radius Radius of a rounded rectangle to outline, or <= 0 to leave the view
         * unchanged
         * @param color Color to fill the view background. If `null`, the drawable's default
         * paint color is kept.
         */
        fun View.setBackgroundRoundRectOutline(radius: Float, color: Int? = null) {
            // Zero or negative radius keeps the current background and clipping untouched.
            if (radius <= 0f) {
                return
            }
            // Eight values are four corners times an x and y radius each; all equal gives circular
            // corners.
            val outerRadii = FloatArray(8) { radius }
            val shape: Shape = RoundRectShape(outerRadii, null, null)
            val background = ShapeDrawable(shape).apply {
                if (color != null) {
                    paint.color = color
                }
            }

            this.background = background
            // Clipping to the outline makes child content, such as the thumbnail, follow the
            // rounded corners as well as the background.
            clipToOutline = true
        }

        /**
         * Resolves the height in pixels for a station layout based on its display style and
         * screen size.
         *
         * - **Fixed height styles (e.g., "MediumBox", "SmallRect")**: Looks up pre-defined heights
         * from resources (dimensions) or falls back on the base resource to compute the height for
         * a given style value.
         * - **FitWidth styles (e.g., "MedFitWidth", "LargeFitWidth")**: Calculates the height to
         * maintain a specific aspect ratio based on the `ScreenSize`.
         *
         * @param stationLayout Source data to resolve a height for
         * @param parentWidth Width of the parent view to resolve for in pixels
         * @return Resolved height in pixels
         * @see StationLayoutDisplayStyle
         * @see ScreenSize
         */
        fun resolveHeight(stationLayout: StationLayout, parentWidth: Int): Int {
            val displayStyle = stationLayout.displayStyle
            if (displayStyle.isFitWidth) {

                val screenSize = stationLayout.screenSize.let { screenSize ->
                    when {
                        // With no screen size in the layout data, the device's own class is used;
                        // App.ctx() must be non-null here or this throws.
                        screenSize.isNullOrEmpty() -> ScreenSize.getSystemValue(App.ctx()!!)

                        else -> ScreenSize.parse(screenSize)
                    }
                }

                return resolveHeightForFitWidthStyle(displayStyle, screenSize, parentWidth).toInt()
            }
            return resolveHeightForFixedSize(displayStyle).toInt()
        }

        /**
         * Computes width in pixels for a view according to a box size style.
         *
         * Fit-width styles take the screen width minus the item spacing on both sides.
         *
         * @param screenWidthPx Width of the whole screen in pixels
         * @param count Amount of the items in the row (not used by the current width rule)
         * @return Resolved width in pixels
         */
        private fun resolveWidth(
            context: Context,
            stationLayout: StationLayout,
            screenWidthPx: Int,
            count: Int
        ): Int {
            val itemSpacingPx = Ui.dp2px(context, ITEM_SPACING_DP)
            val displayStyle = stationLayout.displayStyle

            return if (displayStyle.isFitWidth) {
               // Fit-width items span the screen less ITEM_SPACING_DP on each side. Example: 1080
               // px screen at density 3 gives 1080 - 60 = 1020 px. The count argument does not
               // affect the result.
               screenWidthPx - (2 * itemSpacingPx)
            } else {
                resolveWidthForFixedSize(displayStyle).toInt()
            }
        }

        /**
         * Resolves width of the view for a fixed-size display style.
         */
        fun resolveWidthForFixedSize(displayStyle: StationLayoutDisplayStyle2): Float {
            val resolvedHeight = resolveHeightForFixedSize(displayStyle)
            // Width follows from the fixed height through the style's aspect ratio, so only
            // heights are kept as resources.
            return displayStyle.displayStyle.aspectRatio.applyToHeightSafe(resolvedHeight)
        }

        /**
         * Resolves height of the view for a fixed-size display style.
         *
         * @param displayStyle Source display style to resolve the height from
         * @return Resolved view height in pixels
         */
        private fun resolveHeightForFixedSize(displayStyle: StationLayoutDisplayStyle2): Float {
            with(Ctx.res()) {
                // Matching here is case-sensitive and uses short names such as "med4x3", unlike
                // getOutlineCornerRadiusFromRes, which lowercases and takes "med4x3" or
                // "medium4x3". Any unmatched value, including a different case, falls back to
                // medium_rect_height.
                return when (displayStyle.value) {
                    "largeFitWidth" -> getDimension(R.dimen.big_box_size)
                    "medFitWidth" -> getDimension(R.dimen.medium_box_size)
                    "largeBox" -> getDimension(R.dimen.big_box_size)
                    "medBox" -> getDimension(R.dimen.medium_box_size)
                    "small16x9" -> getDimension(R.dimen.small_16x9_height)
                    "smallRect" -> getDimension(R.dimen.small_rect_height)
                    "large4x3" -> getDimension(R.dimen.big_4x3_height)
                    "med4x3" -> getDimension(R.dimen.medium_4x3_height)
                    "small4x3" -> getDimension(R.dimen.small_4x3_height)
                    "large16x9" -> getDimension(R.dimen.big_16x9_height)
                    "largeRect" -> getDimension(R.dimen.big_rect_height)
                    "med16x9" -> getDimension(R.dimen.medium_16x9_height)
                    "medRect" -> getDimension(R.dimen.medium_rect_height)
                    "smallFitWidth" -> getDimension(R.dimen.small_box_size)
                    "smallBox" -> getDimension(R.dimen.small_box_size)
                    else -> getDimension(R.dimen.medium_rect_height)
                }
            }
        }

        /**
         * Resolve height in pixels for a fit-width display style based on the given screen size.
         *
         * The parent width, reduced by the horizontal margins, is divided by the aspect ratio
         * derived from the screen size class and the display style's relative size.
         *
         * @param displayStyle Source display style to resolve the height from
         * @param screenSize Reference screen size to resolve the height for
         * @param parentWidth Width of the parent view to fit into
         * @return Resolved height in pixels
         * @see StationLayoutDisplayStyle2.isFitWidth
         */
        private fun resolveHeightForFitWidthStyle(
            displayStyle: StationLayoutDisplayStyle2,
            screenSize: ScreenSize,
            parentWidth: Int
        ): Float {
            // Throws IllegalArgumentException for fixed-size styles; resolveHeight only calls this
            // after checking isFitWidth.
            require(displayStyle.isFitWidth) {
                "Display style should be any of FitWidth"
            }

            val horizontalMargins = 2 * ITEM_SPACING_DP
            // Width minus 20 dp (ITEM_SPACING_DP on each side), divided by relativeWidth /
            // relativeHeight. Example: parentWidth 1080 px at density 3 gives 1020 px; MEDIUM
            // screen with LARGE size gives ratio 1024 / 200 = 5.12, so height ≈ 199 px.
            return (parentWidth - Ui.dp2px(App.ctx(), horizontalMargins)) / getFitWidthAspectRatio(
                displayStyle,
                screenSize
            )
        }

        /**
         * Computes the aspect ratio for fit-width display styles by dividing the
         * screen's relative width by the height values defined per `DisplayStyle`.
         *
         * @param displayStyle Source display style to resolve an aspect ratio for
         * @param screenSize Reference screen size to resolve a width for
         * @return Resolved aspect ratio based on the given screen size
         */
        private fun getFitWidthAspectRatio(
            displayStyle: StationLayoutDisplayStyle2,
            screenSize: ScreenSize
        ): Float {
            // Example: SMALL screen with SMALL size gives 640 / 100 = 6.4, a band 6.4 times wider
            // than tall; larger screen classes give flatter bands for the same style.
            return relativeWidth(screenSize) / relativeHeight(displayStyle)
        }

        /**
         * Computes a width for fit-width tiles from the parent width, the tile count and the
         * padding between tiles.
         *
         * @param parentWidth Width of the parent view to fit into
         * @param n Amount of fit-width tiles to be shown on the screen
         * @param paddingPx Desired padding in pixels between tiles
         * @return Resolved width in pixels
         */
        private fun resolveWidthForFitWidthStyle(
            parentWidth: Int,
            n: Int,
            paddingPx: Int
        ): Float {
            // Division binds tighter than subtraction, so only the total padding is divided by n
            // before it is taken from parentWidth. n must be non-zero.
            return parentWidth - (paddingPx * (n + 1)).toFloat() / n
        }

        /**
         * Returns the reference width for the given screen size class.
         *
         * @param screenSize Source screen size to resolve the width for
         * @return Reference width
         */
        private fun relativeWidth(screenSize: ScreenSize): Float {
            return when (screenSize) {
                ScreenSize.SMALL -> 640f
                ScreenSize.MEDIUM -> 1024f
                ScreenSize.LARGE -> 1536f
                ScreenSize.XLARGE -> 2048f
            }
        }

        /**
         * Returns the reference height for the display style's relative size; unknown sizes
         * fall back to the small height.
         *
         * @param displayStyle Source display style to get height for
         * @return Reference height
         */
        private fun relativeHeight(displayStyle: StationLayoutDisplayStyle2): Float {
            return when (val size = displayStyle.displayStyle.size) {
                StationLayoutDisplayStyle.RelativeSize.SMALL -> 100f
                StationLayoutDisplayStyle.RelativeSize.MEDIUM -> 150f
                StationLayoutDisplayStyle.RelativeSize.LARGE -> 200f
                else -> {
                    // Unknown sizes are logged and treated as SMALL so layout still gets a usable
                    // height.
                    Log.w(TAG, "Unknown display-style.size: $size")
                    100f
                }
            }
        }
    } // end class companion object

    /**
     * Inflating with this as parent attaches the item layout directly to the view, so the
     * binding's views are children of this LinearLayout.
     */
    private val vb = ItemRssBoxBinding.inflate(LayoutInflater.from(context), this)

    val categoryTextView: TextView = vb.categoryTextView
    val titleTextView: TextView = vb.title

    val playIconImageView: ImageView = vb.playIconImageView
    val streamIconImageView: ImageView = vb.streamIconImageView

    val thumbnailImageView: ImageView = vb.thumbImageView
    val overlayImageView: ImageView = vb.overlayImageView

    private val titleLayoutParams: RelativeLayout.LayoutParams
    private val playIconLayoutParams: RelativeLayout.LayoutParams
    private val streamIconLayoutParams: RelativeLayout.LayoutParams

    var bgWidth: Int = 0
    var bgHeight: Int = 0

    private val outlineCornerRadius: Float = getOutlineCornerRadiusFromRes(
        resources, stationLayout.displayStyle.value)

    init {
        gravity = Gravity.CENTER
        orientation = VERTICAL

        // These casts need the title and icons to sit inside a RelativeLayout in the item layout,
        // or construction throws ClassCastException.
        titleLayoutParams = titleTextView.layoutParams as RelativeLayout.LayoutParams
        playIconLayoutParams = playIconImageView.layoutParams as RelativeLayout.LayoutParams
        streamIconLayoutParams = streamIconImageView.layoutParams as RelativeLayout.LayoutParams

        // The order matters: setupTitle reads the title's padding from the inflated layout, and
        // setupLayout then replaces titleLayoutParams rules and size.
        setupOutline()
        setupTitle()
        setupLayout()
    }

    /**
     * Setups a rounded corners for the view background.
     */
    private fun setupOutline() {
        vb.thumbnailContainer.setBackgroundRoundRectOutline(outlineCornerRadius)
    }

    /**
     * Setups title text shadow and a rounded corner padding.
     */
    private fun setupTitle() {

        val r = context.resources
        val value = TypedValue()

        r.getValue(R.dimen.stationLayoutSegmentTitleShadowRadius, value, true)
        val shadowRadius = value.float
        r.getValue(R.dimen.stationLayoutSegmentTitleShadowX, value, true)
        val shadowX = value.float
        r.getValue(R.dimen.stationLayoutSegmentTitleShadowY, value, true)
        val shadowY = value.float
        val textShadowColor = r.getColor(R.color.station_layout_title_text_shadow)

        titleTextView.setShadowLayer(
            shadowRadius, shadowX, shadowY, textShadowColor
        )

        // center or left title text
        if (r.getBoolean(R.bool.stationLayoutSegmentTextCenter)) {
            titleTextView.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            titleTextView.gravity = Gravity.LEFT
        }

        // left padding corrections for rounded outline
        // A zero or negative radius leaves the title padding unchanged, matching
        // setBackgroundRoundRectOutline, which draws no rounded outline in that case.
        if (0 >= outlineCornerRadius) return

        val left: Int = titleTextView.paddingLeft
        val bottom: Int = titleTextView.paddingBottom

        val x0 = outlineCornerRadius - left
        val y0 = outlineCornerRadius - bottom

        // input data error
        if (x0 < 0 || y0 < 0) return

        // With radius r and paddings left/bottom, this is the distance from the corner circle's
        // center to the text's inner corner, minus r. Example: r=20, left=8, bottom=8 gives
        // x0=y0=12, hypotenuse ≈16.97, padding ≈ -3.03, so the method returns early.
        val padding: Float = hypotenuse(y0, x0) - outlineCornerRadius

        if (0 > padding) return

        val density = r.displayMetrics.density

        // Three dp in pixels is added to the left padding only; at density 2.0 that is 6 px. The
        // bottom gets no such extra.
        val leftExtra: Int = (density * 3).toInt()
        // Dividing by 1.41 (about √2) splits the diagonal gap into equal horizontal and vertical
        // parts. Example: padding 14.1 px gives 10 px added to both left and bottom.
        val cornerInset: Int = (padding / 1.41f).toInt()

        titleTextView.setPadding(
            left + cornerInset + leftExtra, titleTextView.paddingTop,
            titleTextView.paddingRight, bottom + cornerInset
        )
    }

    /** Returns a hypotenuse of a triangle (c = √(a²+b²))  */
    private fun hypotenuse(a: Float, b: Float): Float {
        return sqrt((a * a + b * b).toDouble()).toFloat()
    }

    private fun setupLayout() {
        val displayStyle = stationLayout.displayStyle

        val screenWidth = Ui.getDisplayWidthPixels(context)

        val w = resolveWidth(context, stationLayout, screenWidth, count)
        // The full screen width is used as the parent width for fit-width height.
        val h = resolveHeight(stationLayout, screenWidth)

        bgWidth = w
        bgHeight = h
        vb.thumbnailContainer.layoutParams.width = w
        vb.thumbnailContainer.layoutParams.height = h

        // Small rect tiles limit the title to half the tile width.
        if (displayStyle.isRect && displayStyle.displayStyle.size == StationLayoutDisplayStyle.RelativeSize.SMALL) {
            titleLayoutParams.width = w / 2
        }

        when {
            stationLayout.textOverlayPosition.equals("top", ignoreCase = true) -> {
                // Placing the play icon below or above the title needs the title to carry the id
                // R.id.title in the item layout.
                playIconLayoutParams.addRule(RelativeLayout.BELOW, R.id.title)
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            stationLayout.textOverlayPosition.equals("bottom", ignoreCase = true) -> {
                playIconLayoutParams.addRule(RelativeLayout.ABOVE, R.id.title)
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            stationLayout.textOverlayPosition.equals("none", ignoreCase = true) -> {
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                streamIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // The title is hidden rather than positioned, so no play-icon rule is added for
                // this case.
                titleTextView.visibility = GONE
            }
        }

        thumbnailImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        titleTextView.layoutParams = titleLayoutParams
    }
}
