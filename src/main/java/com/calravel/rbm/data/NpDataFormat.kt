/*
 * Five now-playing formats, each flagged for daily data, and each marked as exactly one of XML or
 * JSON.
 */
package com.calravel.rbm.data

/** Formats of a station's now-playing data. */
enum class NpDataFormat(val isDaily: Boolean, val isXml: Boolean, val isJson: Boolean) {
    NPR_COMPOSER_DATA(false, false, true),
    MAPPING_SNAPSHOT_XML(false, true, false),
    MAPPING_SNAPSHOT_JSON(false, false, true),
    MAPPING_DAILY_XML(true, true, false),
    MAPPING_DAILY_JSON(true, false, true),
}
