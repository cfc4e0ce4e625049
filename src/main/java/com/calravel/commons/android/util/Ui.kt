/*
 * Small view helpers for converting dp to whole pixels, parsing HTML into styled text, showing or
 * removing a view, and reading the display width.
 */
package com.calravel.commons.android.util

import android.content.Context
import android.text.Html
import android.util.TypedValue
import android.view.View

object Ui {
    /**
     * toInt truncates the result, so 1.5 dp at density 1.0 gives 1 and 10.5 dp at density 2.0
     * gives 21; a null context throws.
     */
    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context!!.resources.displayMetrics).toInt()

    @JvmStatic
    fun fromHtml(html: String): CharSequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun setDisplaying(view: View, displaying: Boolean) {
        // GONE, unlike INVISIBLE, frees the view's space in the layout.
        view.visibility = if (displaying) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun getDisplayWidthPixels(context: Context): Int = context.resources.displayMetrics.widthPixels
}
