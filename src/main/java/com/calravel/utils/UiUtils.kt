/*
 * Passes an Int dp value, as a Float, with the app context to Ui.dp2px.
 */
package com.calravel.utils

import com.calravel.App
import com.calravel.commons.android.util.Ui

object UiUtils {
    @JvmStatic
    fun dp2px(dp: Int) = Ui.dp2px(App.ctx(), dp.toFloat())
}
