/*
 * Shows a web page from launch arguments in a WebView and adds an options menu for opening the
 * page in an external browser, reloading, going back or forward, and sharing a segment.
 * onViewCreated reads the arguments, sets up the action bar, binds the layout, configures the
 * WebView and its clients, may enqueue an audio segment for the player, and then loads the URI.
 * Page-start and page-finish callbacks and onPrepareOptionsMenu all call syncMenuItems, which can
 * only act once both the binding and the menu items exist. The binding is cleared in
 * onDestroyView, and every helper that uses it returns early while it is null.
 */
package com.calravel.pma.feature.main.view

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.net.toUri
import androidx.fragment.app.Fragment

import com.calravel.App
import com.calravel.R
import com.calravel.component.CustomWebViewClient
import com.calravel.databinding.LayoutWebBinding
import com.calravel.pma.bundleOfLaunchArgs
import com.calravel.pma.launchArgs
import com.calravel.pma.app.navigation.NavUtils
import com.calravel.pma.app.navigation.NavigationDatasource
import com.calravel.pma.feature.main.interactor.IsSegmentShareMenuAvailable
import com.calravel.pma.feature.main.presenter.SegmentDetailsViewModel
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.pma.feature.share.view.ShareDialogHelper
import com.calravel.rbm.data.Segment

import dagger.hilt.android.AndroidEntryPoint

import kotlin.jvm.JvmStatic

@AndroidEntryPoint(Fragment::class)
class WebFragment : Hilt_WebFragment(R.layout.layout_web) {
    /**
     * Set in onViewCreated and nulled in onDestroyView; syncMenuItems, stopLoading and loadUrl
     * check it before use.
     */
    private var vb: LayoutWebBinding? = null
    /**
     * Kept from the launch arguments so the browser and reload menu items can reuse it.
     */
    private var uri: Uri? = null
    /**
     * Captured in onPrepareOptionsMenu; until then syncMenuItems returns early.
     */
    private var menuItemBack: MenuItem? = null
    private var menuItemForward: MenuItem? = null
    private var shareDialogHelper: ShareDialogHelper? = null
    /**
     * When non-null, the share item is tinted and its visibility computed, and the share action
     * dereferences it with !!.
     */
    private var segment: Segment? = null

    companion object {
        /**
         * A data URI with an empty plain-text body, loaded in place of a missing URI so the
         * WebView shows a blank page.
         */
        private const val DATA_EMPTY = "data:text/plain;utf-8,"

        /**
         * If NavUtils.fixUrl yields no value, the URI argument is null and loadUrl later falls
         * back to DATA_EMPTY.
         */
        @JvmStatic
        fun bundleOfLaunchArgs(url: String, title: String): Bundle =
            bundleOfLaunchArgs(WebActivity.Arguments(
                NavUtils.fixUrl(url).orElse(null)?.toUri(),
                title
            ))

        /**
         * Does nothing when NavigationDatasource returns no navigation; App.ctx()!! throws if the
         * app context is null.
         */
        @JvmStatic
        fun startInBrowser(url: String?) {
            NavigationDatasource
                .createBrowserNavigation(url)
                ?.apply { App.ctx()!!.navigation.router.navigate(this) }
        }

        /**
         * Enables JavaScript, DOM storage, geolocation, file access and zoom controls, and uses a
         * wide viewport in overview mode.
         */
        internal fun setupWebViewSettings(settings: WebSettings) {
            settings.allowFileAccess = true
            settings.builtInZoomControls = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.javaScriptEnabled = true
            settings.loadsImagesAutomatically = true
            settings.loadWithOverviewMode = true
            settings.pluginState = WebSettings.PluginState.ON
            settings.useWideViewPort = true
            // Appends the app's agent after a space, so the WebView's default string is kept in
            // front.
            settings.userAgentString = "${settings.userAgentString} " + App.getUserAgent()
            setMixedContentMode(settings)
        }

        private fun setMixedContentMode(settings: WebSettings) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the launch arguments are of any other type.
        val args = launchArgs as WebActivity.Arguments
        val title = args.title ?: "Browser"
        uri = args.uri
        // actionBar!! throws if the host shows no action bar.
        actionBar!!.apply {
            setTitle(title)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(false)
        }
        vb = LayoutWebBinding.bind(view)
        setupWebViewSettings(vb!!.webView.settings)
        vb!!.webView.setWebChromeClient(WebChromeClientWithLocation(requireActivity()))
        // History changes as pages load, so back/forward visibility is re-synced on both start and
        // finish.
        vb!!.webView.setWebViewClient(object : CustomWebViewClient(vb!!.progressBar) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                syncMenuItems()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                syncMenuItems()
            }
        })

        // Enqueues only when the player is requested and there is a non-empty audio URL; the
        // segment reuses the resolved title.
        if (args.showPlayer && !args.audioUrl.isNullOrEmpty()) {
            val segment = Segment().apply {
                this.setTitle(title)
                this.setAudioUrl(args.audioUrl)
            }
            PlayerControlHelper.Enqueuer.setEnqueuedSegment(segment)
        }

        // Runs after the binding is set, because loadUrl returns early while it is null.
        loadUrl(uri)

        val segment = args.segment
        if (segment != null) {
            this.shareDialogHelper = ShareDialogHelper(context, segment)
            this.segment = segment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Page callbacks that arrive after this hit the null checks and skip their work.
        vb = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items from being duplicated when the menu is created again.
        menu.clear()
        inflater.inflate(R.menu.webbrowser_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.more).setIcon(R.drawable.abc_ic_menu_overflow_material)
        menuItemBack = menu.findItem(R.id.menu_back)
        menuItemForward = menu.findItem(R.id.menu_forward)

        // !! requires the inflated menu to contain menu_share.
        val menuItemShare = menu.findItem(R.id.menu_share)!!
        val segment = this.segment
        // Without a segment, the share item keeps the state it was inflated with.
        if (segment != null) {
            menuItemShare.apply {
                val color = resources.getColor(R.color.actionbar_icons)
                icon?.setColorFilter(
                    color,
                    PorterDuff.Mode.MULTIPLY
                )
                isVisible = IsSegmentShareMenuAvailable(requireContext()).invoke(segment)
            }
        }

        syncMenuItems()
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returns the superclass result even for items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_browser -> startInBrowser(uri?.toString())
            R.id.menu_update -> loadUrl(uri)
            R.id.menu_back -> if (vb!!.webView.canGoBack()) {
                vb!!.webView.goBack()
            }
            R.id.menu_forward -> if (vb!!.webView.canGoForward()) {
                vb!!.webView.goForward()
            }
            // Relies on segment having come from the launch arguments, since it is dereferenced
            // with !!.
            R.id.menu_share ->
                App.ctx()!!.navigation.router.navigate(
                    SegmentDetailsViewModel.userLaunchSegmentSharingUseCase(
                        segment!!
                    )
                )
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing back item also skips the forward update, because the method returns before
     * reaching it.
     */
    internal fun syncMenuItems() {
        if (vb == null) {
            return
        }

        if (menuItemBack == null) {
            return
        }

        menuItemBack!!.isVisible = vb!!.webView.canGoBack()

        if (menuItemForward == null) {
            return
        }

        menuItemForward!!.isVisible = vb!!.webView.canGoForward()
    }

    /**
     * Stops the current load, swaps in the blank data page, then reloads so the old content is
     * dropped.
     */
    internal fun stopLoading() {
        if (vb == null) {
            return
        }

        vb!!.webView.stopLoading()
        vb!!.webView.loadUrl(DATA_EMPTY)
        vb!!.webView.reload()
    }

    private fun loadUrl(uri: Uri?) {
        if (vb == null) {
            return
        }

        // The progress bar is shown before the load starts; the client passed in onViewCreated
        // receives it.
        vb!!.progressBar.visibility = View.VISIBLE
        vb!!.webView.loadUrl(uri?.toString() ?: DATA_EMPTY)
    }
}
