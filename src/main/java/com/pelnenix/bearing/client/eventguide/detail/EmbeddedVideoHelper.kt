/*
 * Shows an inline web video for a detail page and tracks whether that video has rendered. The
 * tracking is shared state: registering a receiver resets isEmbeddedVideoLoaded, and the flag
 * turns true when the videoStatus local broadcast arrives, which VideoWebViewClient sends once a
 * page becomes visible. Unregistering resets the flag and drops the receiver. setupEmbeddedVideo
 * works on the main thread through weak references: it shows the container, then either shows the
 * offline layout or configures the WebView with the video clients, a touch listener for analytics,
 * and the URL.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.view.StyledConstraintLayout
import com.cvent.oss.android.util.ThreadUtil

import java.lang.ref.WeakReference

object EmbeddedVideoHelper {

    /**
     * Stays false from a register or unregister call until a videoStatus broadcast arrives in
     * between.
     */
    @JvmStatic
    var isEmbeddedVideoLoaded = false

    /**
     * Only one receiver is held, so register and unregister are meant to be called in pairs on the
     * same context's LocalBroadcastManager.
     */
    private var embeddedVideoReceiver: BroadcastReceiver? = null

    @JvmStatic
    fun registerEmbeddedVideoReceiver(context: Context) {
        isEmbeddedVideoLoaded = false
        embeddedVideoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Re-checks the action even though the filter already matches only this action.
                if (intent.action == "com.pelnenix.detail.videoStatus") {
                    isEmbeddedVideoLoaded = true
                }
            }
        }.also {
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(it, IntentFilter("com.pelnenix.detail.videoStatus"))
        }
    }

    @JvmStatic
    fun unregisterEmbeddedVideoReceiver(context: Context) {
        isEmbeddedVideoLoaded = false
        embeddedVideoReceiver?.let {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(it)
        }
        // Clearing the field makes a second unregister call a no-op.
        embeddedVideoReceiver = null
    }

    @JvmStatic
    @Suppress("ReturnCount")
    fun setupEmbeddedVideo(
        videoUrl: String,
        embeddedVideoLayout: StyledConstraintLayout?,
        embeddedVideoProgress: ProgressBar?,
        embeddedVideo: WebView?,
        embeddedVideoOffline: LinearLayout?,
        tableName: String,
        oid: String
    ) {
        // The views are held weakly so the posted block does not keep them alive. If a view is
        // gone by the time the block runs, get() returns null and that view's steps are skipped.
        WeakReference<StyledConstraintLayout>(embeddedVideoLayout).let { videoLayoutContainerRef ->
            WeakReference<ProgressBar>(embeddedVideoProgress).let { videoProgressBarRef ->
                WeakReference<WebView>(embeddedVideo).let { videoWebViewRef ->
                    WeakReference<LinearLayout>(embeddedVideoOffline).let { offlineVideoLayoutRef ->
                        ThreadUtil.runOnMainThread {
                            videoLayoutContainerRef.get()?.visibility = View.VISIBLE

                            if (!NetworkAvailabilityCheck.isOnline()) {
                                offlineVideoLayoutRef.get()?.visibility = View.VISIBLE
                                // INVISIBLE rather than GONE keeps the WebView's space in the
                                // layout while the offline view is shown.
                                videoWebViewRef.get()?.visibility = View.INVISIBLE
                            } else {
                                videoWebViewRef.get()?.apply {
                                    // The clients get the same weak references: the progress bar
                                    // follows page loading, and the container is hidden during
                                    // fullscreen playback.
                                    webViewClient = VideoWebViewClient(videoProgressBarRef)
                                    webChromeClient = VideoWebChromeClient(videoLayoutContainerRef)
                                    settings?.apply {
                                        javaScriptEnabled = true
                                        builtInZoomControls = true
                                        loadWithOverviewMode = true
                                    }
                                    // On ACTION_UP the listener logs an analytics event and calls
                                    // performClick. The lambda returns false, so the WebView still
                                    // handles every touch itself.
                                    setOnTouchListener { view, event ->
                                        (event?.action == MotionEvent.ACTION_UP).also {
                                            if (it) {
                                                AnalyticsEngine.logEmbeddedVideoMetrics(
                                                    TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                                    tableName,
                                                    oid
                                                )
                                            }
                                            view?.performClick()
                                        }
                                        false
                                    }
                                    loadUrl(videoUrl)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
