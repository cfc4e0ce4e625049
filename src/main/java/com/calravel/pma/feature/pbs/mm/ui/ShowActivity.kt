/*
 * The show screen is a TitleActivity that shows the title from its intent. starter builds its
 * launch intent with the show id, the title and the metrics bundle, using the extra keys that
 * TitleActivity defines.
 */
package com.calravel.pma.feature.pbs.mm.ui

import android.content.Intent
import com.calravel.App
import com.calravel.pma.feature.main.view.ondemand.TitleActivity
import java.io.Serializable

/** The show screen. */
class ShowActivity : TitleActivity() {
    /** The station the show screen was opened from, for metrics. */
    data class MetricsBundle(val stationId: Int, val stationName: String) : Serializable {
        companion object {
            @JvmStatic
            fun create(stationId: Int, stationName: String) = MetricsBundle(stationId, stationName)
        }
    }

    companion object {
        /**
         * Returns the Intent instead of starting it, and builds it from App.ctx(), so the caller
         * decides how to launch it.
         */
        @JvmStatic
        fun starter(showId: String?, title: String?, metrics: MetricsBundle?) =
            Intent(App.ctx(), ShowActivity::class.java).putExtra("showId", showId)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_METRICS, metrics)
    }
}
