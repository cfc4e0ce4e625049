/*
 * Finds a descendant view by id, throwing instead of returning null when it is absent.
 */
package com.calravel.commons.extension.androidx.core

import android.view.View
import androidx.core.view.ViewCompat

fun <T : View> View.requireViewByIdCompat(id: Int): T = ViewCompat.requireViewById(this, id)
