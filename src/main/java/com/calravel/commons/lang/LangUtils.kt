/*
 * Null-tolerant helpers: an emptiness check, equality, and an Int that reads null as zero.
 */
package com.calravel.commons.lang

object LangUtils {
    @JvmStatic
    fun isEmpty(s: CharSequence?) = s.isNullOrEmpty()

    @JvmStatic
    fun equals(a: Any?, b: Any?) = a == b

    @JvmStatic
    fun intValue(i: Int?) = i ?: 0
}
