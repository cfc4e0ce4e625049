/*
 * A WebViewClient that shows a progress view when a page starts loading and hides it when the page
 * finishes; subclasses may override further callbacks.
 */
package com.calravel.component

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the progress bar while a page loads. */
open class CustomWebViewClient(private val progressBar: View) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        progressBar.visibility = View.GONE
    }
}
