/*
 * Answers a WebView page's geolocation prompt without asking the user. Access is granted when the
 * app holds either fine or coarse location permission.
 */
package com.calravel.pma.feature.main.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

/** Answers a page's geolocation prompt with whether the app holds a location permission. */
class WebChromeClientWithLocation(private val activity: Activity) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
        // Passing false for retain means WebView does not remember the answer, so later requests
        // are checked again against the current permissions.
        callback.invoke(origin, granted, false)
    }
}
