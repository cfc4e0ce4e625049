/*
 * Reads a whole app asset as one string; a null context throws.
 */
package com.calravel.pra.common.android

import android.content.Context

object Assets {
    @JvmStatic
    fun read(ctx: Context?, path: String): String = ctx!!.assets.open(path).bufferedReader().use { it.readText() }
}
