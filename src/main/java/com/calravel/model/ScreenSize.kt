/*
 * Names four screen size classes and maps either the device's configuration or a case-insensitive
 * name onto them.
 */
package com.calravel.model

import android.content.Context
import android.content.res.Configuration

enum class ScreenSize {
    SMALL, MEDIUM, LARGE, XLARGE;

    companion object {
        /** The device's screen layout size class. */
        fun getSystemValue(ctx: Context) =
            when (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> SMALL
                Configuration.SCREENLAYOUT_SIZE_LARGE -> LARGE
                Configuration.SCREENLAYOUT_SIZE_XLARGE -> XLARGE
                else -> MEDIUM
            }

        /**
         * uppercase lets large and Large parse; any other name throws IllegalArgumentException.
         */
        fun parse(s: String) = valueOf(s.uppercase())
    }
}
