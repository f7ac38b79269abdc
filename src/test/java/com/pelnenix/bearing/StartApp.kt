/*
 * Starts a local BackendServer and PubNubServer, points CompassUriBuilder and MessagingCredentials
 * at them, builds BaseDrawerOrBottomNavActivity under Robolectric, and prints the activity title
 * followed by every visible, non-empty text in its view tree.
 */
package com.pelnenix.bearing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.stubs.BackendServer
import com.pelnenix.stubs.PubNubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`mvn test -Dtest=StartApp`): the backend and PubNub stand-ins on loopback, the
 * Application, then the launcher activity; prints the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer().start()
        val pubnub = PubNubServer().start()
        // Both endpoints are static settings assigned before the activity is built, so setup()
        // already sees the local servers.
        CompassUriBuilder.serverUrl = server.url
        MessagingCredentials.defaultOrigin = pubnub.origin
        try {
            val activity = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java).setup().get()
            // Runs what setup posted to the main looper, so the printed title and texts include
            // it.
            ShadowLooper.idleMainLooper()
            println("Screen: ${activity.title}")
            printTexts(activity.window.decorView)
        } finally {
            // Reached even when building the activity throws, so neither server is left running.
            server.stop()
            pubnub.stop()
        }
    }

    /**
     * Depth-first walk from the decor view that prints each shown TextView with non-empty text,
     * indented two spaces, in child order.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
