package com.calravel.pma.feature.share.view

import android.content.Context
import com.calravel.rbm.data.Segment

/** The share dialog of a segment; the browser only constructs it. */
class ShareDialogHelper(ctx: Context?, segment: Segment)
