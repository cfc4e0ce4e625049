/*
 * Exercises the web screen hosted in WebActivity. It covers loading a fixed URL with its title and
 * progress, back and forward items that follow the WebView history, reload, opening in a browser,
 * and home. It also covers sharing a segment while the player fragment is shown, keeping a single
 * browser fragment through recreation, and geolocation prompts that follow the coarse location
 * permission. Page events are fed by calling the shadow's WebViewClient directly, because
 * Robolectric's WebView loads no pages.
 */
package com.calravel.pma.feature.main.view

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import com.calravel.R
import com.calravel.databinding.LayoutWebBinding
import com.calravel.pma.bundleOfLaunchArgs
import com.calravel.pma.feature.player.view.PlayerControlFragment
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: WebActivity

    /**
     * Builds the activity from an intent carrying the extras, optionally recreates it, drains the
     * looper, and binds the view of the fragment in web_container.
     */
    private fun start(extras: Bundle, recreate: Boolean = false): LayoutWebBinding {
        activity = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)
            .putExtras(extras)).setup().apply { if (recreate) recreate() }.get()
        shadowOf(Looper.getMainLooper()).idle()
        return LayoutWebBinding.bind(activity.supportFragmentManager.findFragmentById(R.id.web_container)!!.requireView())
    }

    /**
     * Reads an item's visibility from the options menu that Robolectric holds for the activity.
     */
    private fun visible(id: Int) = shadowOf(activity).optionsMenu.findItem(id).isVisible

    private fun click(id: Int) = shadowOf(activity).clickMenuItem(id)

    /**
     * Reads from the application's queue of started activities.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun browsesTheFixedUrlWithHistoryAndMenu() {
        val vb = start(WebFragment.bundleOfLaunchArgs("localhost:8765/a", "News"))
        val web: WebView = vb.webView
        val shadow = shadowOf(web)
        assertEquals("News", activity.supportActionBar!!.title)
        assertEquals("http://localhost:8765/a", shadow.lastLoadedUrl)
        assertEquals(View.VISIBLE, vb.progressBar.visibility)
        // With no history, neither arrow is shown.
        assertFalse(visible(R.id.menu_back) || visible(R.id.menu_forward))

        // History is set up on the shadow, then onPageStarted is called by hand so the screen
        // updates its menu.
        shadow.pushEntryToHistory("http://localhost:8765/a")
        shadow.pushEntryToHistory("http://localhost:8765/b")
        shadow.webViewClient.onPageStarted(web, "http://localhost:8765/b", null)
        assertTrue(visible(R.id.menu_back))
        assertFalse(visible(R.id.menu_forward))

        // Going back moves the history index, so back hides and forward shows; onPageFinished then
        // hides the progress bar.
        click(R.id.menu_back)
        shadow.webViewClient.onPageFinished(web, "http://localhost:8765/a")
        assertEquals("http://localhost:8765/a", web.url)
        assertEquals(View.GONE, vb.progressBar.visibility)
        assertFalse(visible(R.id.menu_back))
        assertTrue(visible(R.id.menu_forward))

        click(R.id.menu_forward)
        assertEquals("http://localhost:8765/b", web.url)

        // Reload keeps the current URL and shows the progress bar again.
        click(R.id.menu_update)
        assertEquals("http://localhost:8765/a", web.url)
        assertEquals(View.VISIBLE, vb.progressBar.visibility)

        // Opening in the browser sends an ACTION_VIEW for the current page.
        click(R.id.menu_browser)
        started().apply {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("http://localhost:8765/a", dataString)
        }

        // Home finishes the activity.
        click(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharesTheSegmentAndShowsThePlayer() {
        // The segment has no audio URL of its own; the enqueued segment carries the mp3 URL that
        // is passed alongside it.
        val segment = Segment().apply { title = "Story"; link = "http://localhost:8765/story" }
        start(bundleOfLaunchArgs(WebActivity.Arguments(Uri.parse(segment.link), "Story", true,
            "http://localhost:8765/a.mp3", segment)))
        // With showPlayer true, player_container holds the player control fragment.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.player_container) is PlayerControlFragment)
        assertEquals("http://localhost:8765/a.mp3", PlayerControlHelper.Enqueuer.enqueuedSegment!!.audioUrl)
        assertTrue(visible(R.id.menu_share))

        click(R.id.menu_share)
        // Sharing goes through a chooser wrapping an ACTION_SEND whose text contains the segment's
        // link.
        val send = started().apply { assertEquals(Intent.ACTION_CHOOSER, action) }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://localhost:8765/story"))
    }

    @Test
    fun keepsOneBrowserAndItsMenuWhenRecreated() {
        // The count shows that after recreation the restored fragment stays alone, with no second
        // one added.
        start(WebFragment.bundleOfLaunchArgs("a.b", "T"), recreate = true)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is WebFragment })
        assertTrue(visible(R.id.menu_update))
    }

    @Test
    fun answersGeolocationPromptsWithTheLocationPermission() {
        val chrome = shadowOf(start(WebFragment.bundleOfLaunchArgs("a.b", "T")).webView).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Records each allow answer in order.
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        // Before the permission is granted the prompt is answered false, and after the grant it is
        // answered true.
        chrome.onGeolocationPermissionsShowPrompt("o", callback)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("o", callback)
        assertEquals(listOf(false, true), answers)
    }
}
