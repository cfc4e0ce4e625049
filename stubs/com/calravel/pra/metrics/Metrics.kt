// Stand-in for the analytics service: it logs each underwriting event (tag "Analytics") instead of sending it.
package com.calravel.pra.metrics

import android.util.Log
import com.calravel.pra.metrics.google.UnderwritingOpParams

class Metrics {
    private val analytics = Analytics()

    fun analytics() = analytics

    class Analytics {
        fun underwritingImpression(params: UnderwritingOpParams) {
            Log.i("Analytics", "underwritingImpression $params")
        }

        fun underwritingClick(params: UnderwritingOpParams) {
            Log.i("Analytics", "underwritingClick $params")
        }
    }
}
