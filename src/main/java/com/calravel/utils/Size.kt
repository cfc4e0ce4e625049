/*
 * Immutable width and height pair, exposed to Java as plain fields.
 */
package com.calravel.utils

class Size(@JvmField val width: Int, @JvmField val height: Int)
