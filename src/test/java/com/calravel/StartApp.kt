/*
 * Launches the main screen under Robolectric and waits for its grids to fill. It then prints the
 * screen title, each row's visible texts and the player's texts, and saves a PNG of the decor
 * view. The loop sleeps in real time between main-looper idles, giving background loading time to
 * finish.
 */
package com.calravel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.pma.feature.main.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command's runner (start.sh, not part of the tests): the app against the stubs/ feed server; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The lambda is re-evaluated on each call, so grids created by later binding are found.
        val grids = { root.all().filterIsInstance<RecyclerView>().filter { it.id == R.id.newsGridView } }
        var filledAt = 0L
        val end = System.currentTimeMillis() + 30_000
        // Stops after 30 s overall, or 3 s after every grid first held items; an empty grid list
        // counts as filled, so with no grids at all the wait ends after about 3 s.
        while (System.currentTimeMillis() < end && (filledAt == 0L || System.currentTimeMillis() < filledAt + 3_000)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (filledAt == 0L && grids().all { (it.adapter?.itemCount ?: 0) > 0 }) filledAt = System.currentTimeMillis()
        }
        // Measures and lays out at the window size so the drawing shows the final views.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("Screen: ${activity.title}")
        // The outer rows list is the RecyclerView that is neither a grid nor nested in another
        // RecyclerView; first() throws if there is none.
        val rows = root.all().filterIsInstance<RecyclerView>().first { it.parent !is RecyclerView && it.id != R.id.newsGridView }
        // Joins the shown, non-blank TextViews of a subtree with " | ".
        val texts = { v: View ->
            v.all().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.joinToString(" | ") { it.text }
        }
        for (i in 0 until rows.childCount) println("Row ${i + 1}: " + texts(rows.getChildAt(i)))
        // The texts printed for the player are read from android.R.id.widget_frame.
        println("Player: " + texts(activity.findViewById(android.R.id.widget_frame)))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory, and opening the stream fails if target/
        // does not exist.
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
}
