/*
 * Shows the shared progress bar while a page loads and hides it when loading finishes or an error
 * is reported. When a page first becomes visible, it sends the videoStatus local broadcast that
 * EmbeddedVideoHelper's receiver turns into isEmbeddedVideoLoaded being true. All progress bar
 * access goes through a weak reference, so a collected bar is silently skipped.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

class VideoWebViewClient(private val progressBar: WeakReference<ProgressBar>) : WebViewClient() {

    /*
     * Keep navigation inside this WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return false
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        progressBar.get()?.setVisibility(View.VISIBLE)
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        progressBar.get()?.setVisibility(View.GONE)
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // The WebView also reports errors for subresources, so any failed resource hides the bar,
        // even if the page goes on loading.
        progressBar.get()?.setVisibility(View.GONE)
        super.onReceivedError(view, request, error)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // The broadcast uses the WebView's own context, and nothing is sent when the view or its
        // context is null.
        view?.context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("com.pelnenix.detail.videoStatus"))
        }
    }
}
