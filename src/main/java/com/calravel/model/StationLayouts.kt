/*
 * Names a layout for analytics as title|style, for example News|medBox.
 */
package com.calravel.model

import com.calravel.rbm.data.StationLayout

object StationLayouts {
    @JvmStatic
    fun getNameForAnalytic(layout: StationLayout) = "${layout.title}|${layout.displayStyle.value}"
}
