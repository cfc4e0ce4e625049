/*
 * Routes station configuration lookups to the application's model; get() returns this single
 * object.
 */
package com.calravel.pma._refactoring

import com.calravel.App

object Dependencies {
    @JvmStatic
    fun get() = this

    fun configurationProvider() = ConfigurationProvider

    object ConfigurationProvider {
        fun getConfigurationForStation(id: Int) = App.ctx()!!.model().station(id)
    }
}
