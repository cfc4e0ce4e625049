/*
 * Opens a tapped segment in WebActivity. The launch arguments carry the fixed-up link, the title,
 * the audio details, and a Segment built from the same item.
 */
package com.calravel.pma.app.navigation

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import com.calravel.pma.bundleOfLaunchArgs
import com.calravel.pma.feature.main.view.WebActivity
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.StationLayout

/** Opens the segment's link in the in-app browser, with the player when it has audio. */
@Suppress("UNUSED_PARAMETER")
fun handleSegmentClick(context: Context, layout: StationLayout, item: SegmentShortInfo) {
    // Only title, link and audioUrl are copied into the Segment.
    val segment = Segment().apply {
        title = item.title
        link = item.link
        audioUrl = item.audioUrl
    }
    val args = WebActivity.Arguments(NavUtils.fixUrl(item.link).orElse(null)?.toUri(), item.title, item.hasAudio, item.audioUrl, segment)
    context.startActivity(Intent(context, WebActivity::class.java).putExtras(bundleOfLaunchArgs(args)))
}
