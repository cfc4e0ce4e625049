/*
 * Resolves a color resource for an optional theme through ResourcesCompat, which also works on API
 * levels before Resources.getColor(int, Theme).
 */
package com.calravel.pma.feature.nowplaying.view

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat

fun Resources.getColorCompat(id: Int, theme: Resources.Theme?) = ResourcesCompat.getColor(this, id, theme)
