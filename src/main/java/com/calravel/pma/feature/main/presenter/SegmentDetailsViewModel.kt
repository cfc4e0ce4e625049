package com.calravel.pma.feature.main.presenter

import android.content.Intent
import com.calravel.rbm.data.Segment

/**
 * Text is title and link on separate lines. A blank title leaves only the link, and a null link
 * leaves only the title. The subject keeps the title even when it is blank.
 */
object SegmentDetailsViewModel {
    /** The share chooser of a segment: its title (unless blank) and link as text. */
    @JvmStatic
    fun userLaunchSegmentSharingUseCase(segment: Segment): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, segment.title)
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(segment.title?.takeUnless { it.isBlank() }, segment.link).joinToString("\n")),
        null
    )
}
