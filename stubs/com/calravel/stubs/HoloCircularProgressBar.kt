// Stands in for the HoloCircularProgressBar library view (not served): a ring arc for progress 0..1.
package com.calravel.stubs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class HoloCircularProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var value = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = 0xFF33B5E5.toInt()
    }

    fun getProgress() = value

    fun setProgress(progress: Float) {
        value = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = paint.strokeWidth / 2
        canvas.drawArc(w, w, width - w, height - w, -90f, 360 * value.coerceIn(0f, 1f), false, paint)
    }
}
