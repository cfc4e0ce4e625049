package com.calravel.pma.app.navigation

import android.content.Intent
import android.net.Uri
import java.util.Optional

object NavUtils {
    /** Empty for a blank url, `http://` put before a url without a scheme, else the url. */
    @JvmStatic
    fun fixUrl(url: String?): Optional<String> = when {
        url.isNullOrBlank() -> Optional.empty()
        "://" in url -> Optional.of(url)
        else -> Optional.of("http://$url")
    }
}

/**
 * Returns null for a blank url, so callers can skip starting anything.
 */
object NavigationDatasource {
    /** Views the url in a browser; null for a blank url. */
    @JvmStatic
    fun createBrowserNavigation(url: String?): Intent? =
        NavUtils.fixUrl(url).map { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }.orElse(null)
}
