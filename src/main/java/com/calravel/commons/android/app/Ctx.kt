/*
 * Gives the application's resources, and throws before App.onCreate has run.
 */
package com.calravel.commons.android.app

import android.content.res.Resources
import com.calravel.App

object Ctx {
    @JvmStatic
    fun res(): Resources = App.ctx()!!.resources
}
