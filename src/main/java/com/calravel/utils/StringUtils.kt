/*
 * Java-callable check that is true for null, empty or whitespace-only text.
 */
package com.calravel.utils

object StringUtils {
    @JvmStatic
    fun isBlank(s: CharSequence?) = s.isNullOrBlank()
}
