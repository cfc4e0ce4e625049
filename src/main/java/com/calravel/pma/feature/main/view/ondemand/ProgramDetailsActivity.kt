package com.calravel.pma.feature.main.view.ondemand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calravel.rbm.data.Program
import java.io.Serializable

/** A plain screen that shows the title in its intent (the program and show screens). */
open class TitleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra shows an empty text view.
        setContentView(TextView(this).apply { text = intent.getStringExtra(EXTRA_TITLE) })
    }

    companion object {
        /**
         * These keys are shared with ShowActivity's starter.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_METRICS = "metrics"
    }
}

/** The program details screen. */
class ProgramDetailsActivity : TitleActivity() {
    companion object {
        @JvmStatic
        fun start(ctx: Context, program: Program, metrics: ProgramScreenMetricsBundle?) = ctx.startActivity(
            Intent(ctx, ProgramDetailsActivity::class.java).putExtra(EXTRA_TITLE, program.title).putExtra(EXTRA_METRICS, metrics)
        )
    }
}

/** The station a program screen was opened from, for metrics. */
data class ProgramScreenMetricsBundle(val stationId: Int, val stationName: String) : Serializable {
    companion object {
        @JvmStatic
        fun create(stationId: Int, stationName: String) = ProgramScreenMetricsBundle(stationId, stationName)
    }
}
