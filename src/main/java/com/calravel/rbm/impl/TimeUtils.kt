/*
 * Converts seconds to milliseconds in Long arithmetic; for example, 90 gives 90000.
 */
package com.calravel.rbm.impl

object TimeUtils {
    @JvmStatic
    fun seconds(seconds: Int): Long = seconds * 1000L
}
