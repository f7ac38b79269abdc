/*
 * Exercises EmbeddedVideoHelper and its two WebView clients inside a bare Robolectric activity.
 * setup() wires a WebView, progress bar, offline view and StyledConstraintLayout to video URL v:1
 * for record s1 of sessions. The online and offline tests check what the helper configures and
 * which views it shows. The client tests call page and custom-view callbacks directly and observe
 * the progress bar, the helper's loaded flag and the rotation-toggle broadcasts.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.app.Activity
import android.content.*
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.view.StyledConstraintLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class EmbeddedVideoTest {
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val layout = StyledConstraintLayout(a)
    private val bar = ProgressBar(a)
    private val web = WebView(a)
    private val offline = LinearLayout(a).apply { visibility = View.GONE }

    /**
     * Arguments are the URL, the four views, then the entity table and record oid; the record oid
     * is what the analytics log must mention.
     */
    private fun setup() = EmbeddedVideoHelper.setupEmbeddedVideo("v:1", layout, bar, web, offline, "sessions", "s1")

    @Test
    fun online() {
        setup()
        val s = shadowOf(web)
        val w = web.settings
        assertTrue(s.webViewClient is VideoWebViewClient && s.webChromeClient is VideoWebChromeClient &&
            w.javaScriptEnabled && w.builtInZoomControls && w.loadWithOverviewMode)
        assertEquals("v:1", s.lastLoadedUrl)
        // A single ACTION_UP at (1,1) counts as a tap, which must log a line containing s1 under
        // the AnalyticsEngine tag.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(ShadowLog.getLogsForTag("AnalyticsEngine").any { "s1" in it.msg })
    }

    @Test
    fun offline() {
        // With no active network, setup shows the offline view and hides the WebView as INVISIBLE
        // rather than GONE.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        setup()
        assertEquals(View.VISIBLE to View.INVISIBLE, offline.visibility to web.visibility)
    }

    @Test
    fun webClient() {
        // The client holds the bar only through a WeakReference.
        val client = VideoWebViewClient(WeakReference(bar))
        client.onPageStarted(web, "u", null)
        val shown = bar.visibility
        client.onPageFinished(web, "u")
        assertEquals(View.VISIBLE to View.GONE, shown to bar.visibility)
        // The loaded flag is set through a receiver, so the receiver is registered before
        // onPageCommitVisible and the looper drained before reading; unregistering resets the flag
        // to false.
        EmbeddedVideoHelper.registerEmbeddedVideoReceiver(a)
        client.onPageCommitVisible(web, "u")
        idleMainLooper()
        assertTrue(EmbeddedVideoHelper.isEmbeddedVideoLoaded)
        EmbeddedVideoHelper.unregisterEmbeddedVideoReceiver(a)
        assertFalse(EmbeddedVideoHelper.isEmbeddedVideoLoaded)
    }

    @Test
    fun chromeClient() {
        val toggles = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(a).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { toggles += i.getBooleanExtra("keyRotationToggle", false) }
        }, IntentFilter("com.pelnenix.detail.toggleRotation"))
        val client = VideoWebChromeClient(WeakReference(layout))
        val full = View(a)
        // The first custom view is shown. A second view offered while one is showing is refused
        // through the callback passed with it.
        client.onShowCustomView(full) {}
        var declined = false
        client.onShowCustomView(View(a)) { declined = true }
        idleMainLooper()
        assertTrue(declined && full.isAttachedToWindow && layout.visibility == View.INVISIBLE)
        // The full-screen view is added with window layout params that request user-controlled
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, (full.layoutParams as WindowManager.LayoutParams).screenOrientation)
        client.onHideCustomView()
        idleMainLooper()
        assertTrue(!full.isAttachedToWindow && layout.visibility == View.VISIBLE)
        // Showing broadcasts keyRotationToggle true and hiding broadcasts false; the refused view
        // sends nothing.
        assertEquals(listOf(true, false), toggles)
    }
}
