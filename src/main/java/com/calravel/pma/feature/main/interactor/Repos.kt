package com.calravel.pma.feature.main.interactor

import com.calravel.App
import javax.inject.Inject

/** The stations of the configuration. */
class ConfigurationRepo @Inject constructor() {
    /**
     * Reads the model on every access; nothing is cached here.
     */
    val stations get() = App.ctx()!!.model().stations
}

/** The selected station: the first of the configuration. */
class SelectedChannelIdRepo @Inject constructor(private val configurationRepo: ConfigurationRepo) {
    /**
     * Throws NoSuchElementException when the configuration has no stations.
     */
    val selectedStation get() = configurationRepo.stations.first()
}
