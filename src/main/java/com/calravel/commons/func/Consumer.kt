/*
 * A single-method callback that Kotlin lambdas and Java lambdas can implement directly.
 */
package com.calravel.commons.func

fun interface Consumer<T> {
    fun accept(t: T)
}
