package com.calravel.pma.feature.main.view.live

/** A row's layout with what the row keeps between binds (an RSS row's RssGridState). */
class ListItem<T>(val value: T, val extra: Any? = null)
