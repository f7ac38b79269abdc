/*
 * Drives VisibilityRequirements.handleCheckAttendeeVisibility inside a Robolectric activity and
 * records every local broadcast it sends for the message, feed and finish-spinner actions. Each
 * test first arranges sign-in, the user's visibility for event E1 and whether E1 has
 * GROUP_MESSAGING. It then calls check, drains the main looper, and inspects the recorded intents
 * and any DefaultAlertDialogFragment held by the fragment manager. Tests that press the positive
 * button call awaitBroadcast, because the result comes only after a request to the local
 * BackendServer.
 */
package com.pelnenix.bearing.client.eventguide.attendees

import android.app.AlertDialog
import android.content.*
import android.os.Parcel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment.Companion.TAG
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.stubs.BackendServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VisibilityRequirementsTest {
    private val send = "com.pelnenix.visibilitySendMessage"
    private val feed = "com.pelnenix.visibilityPost"
    private val finish = "com.pelnenix.visibilityFinishSpinner"
    /**
     * Intents for all three actions in arrival order; tests compare the list of their actions with
     * the expected sequence.
     */
    private val got = mutableListOf<Intent>()
    /**
     * Started when JUnit constructs the test instance, so each test has its own server; tearDown
     * stops it.
     */
    private val server = BackendServer().start()
    /**
     * Built in the field initializer, before setUp assigns the server URL to CompassUriBuilder.
     */
    private val activity = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java).setup().get()
    private val fm get() = activity.supportFragmentManager

    @Before fun setUp() {
        CompassUriBuilder.serverUrl = server.url
        val r = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { got += i } }
        // One receiver handles all three actions, so got keeps their relative order.
        LocalBroadcastManager.getInstance(activity).registerReceiver(r, IntentFilter(send).apply { addAction(feed); addAction(finish) })
    }

    @After fun tearDown() = server.stop()

    /**
     * The arguments are passed as event, action, message oid. Draining the looper afterwards lets
     * the assertions see any dialog or broadcast the call posted.
     */
    private fun check(action: String, oid: String? = null, event: String? = "E1") {
        VisibilityRequirements.handleCheckAttendeeVisibility(event, action, oid)
        idleMainLooper()
    }

    /**
     * Looks up the visibility prompt by DefaultAlertDialogFragment.TAG; the cast fails if no
     * prompt is showing.
     */
    private fun prompt() = (fm.findFragmentByTag(TAG) as DefaultAlertDialogFragment).dialog as AlertDialog

    private fun text(d: AlertDialog) = d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, and returns as soon as anything
     * arrives. On timeout it returns quietly and the caller's assertions fail.
     */
    private fun awaitBroadcast() {
        repeat(100) { idleMainLooper(); if (got.isNotEmpty()) return; Thread.sleep(50) }
    }

    /**
     * Signed in, E1 saved with GROUP_MESSAGING and selected, and no visibility set: this is the
     * state in which the messaging check prompts.
     */
    private fun hiddenWithGroupMessaging() {
        User.getInstance().signIn("U1", "u1@x")
        Event.fromJSON(JSONObject().put("oid", "E1").put("features", "GROUP_MESSAGING")).saveWithUpdatedAt(Date())
        PreferencesHelper.setSelectedEventOid("E1")
    }

    @Test fun visibleUserBroadcastsAtOnce() {
        User.getInstance().signIn("U1", "u1@x")
        User.getInstance().setVisibleOnAttendeeList("E1", true)
        // With visibility already on, both actions broadcast at once, and only the send broadcast
        // carries visibleMessageOid.
        check(send, "M1")
        check(feed)
        assertEquals(listOf(send, feed), got.map { it.action })
        assertEquals("M1", got[0].getStringExtra("visibleMessageOid"))
        assertFalse(got[1].hasExtra("visibleMessageOid"))
        assertNull(fm.findFragmentByTag(TAG))
    }

    @Test fun groupMessagingOffSkipsPromptOnlyForMessaging() {
        User.getInstance().signIn("U1", "u1@x")
        // Without GROUP_MESSAGING the send action broadcasts without a prompt, while the feed
        // action still prompts.
        check(send)
        assertEquals(listOf(send), got.map { it.action })
        check(feed)
        assertEquals(activity.getString(R.string.activity_feed_hidden_profile_update_body), text(prompt()))
        // The negative button dismisses the prompt without broadcasting, so got still holds only
        // the first send.
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMainLooper()
        assertNull(fm.findFragmentByTag(TAG))
        assertEquals(1, got.size)
    }

    @Test fun positiveMakesVisibleThroughServerAfterArgumentsRestored() {
        hiddenWithGroupMessaging()
        // The server knows E1 here, so the visibility update can succeed;
        // serverFailureFinishesSpinner leaves this out.
        server.putEvent(JSONObject().put("oid", "E1"))
        check(send, "M1")
        val shown = fm.findFragmentByTag(TAG) as DefaultAlertDialogFragment
        assertEquals(activity.getString(R.string.messaging_hidden_profile_update_body), text(prompt()))
        // Copies the prompt's arguments through a Parcel and shows a fresh fragment built from
        // them. The positive click must then still reach the event and message oid M1 from the
        // restored bundle alone.
        val p = Parcel.obtain().apply { writeBundle(shown.requireArguments()); setDataPosition(0) }
        shown.dismiss()
        DefaultAlertDialogFragment().apply { arguments = p.readBundle(null) }.show(fm, TAG)
        idleMainLooper()
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitBroadcast()
        assertEquals(send, got.single().action)
        assertEquals("M1", got[0].getStringExtra("visibleMessageOid"))
        // Visibility must change on the server for u1@x and in the local user record.
        assertTrue(server.isVisible("E1", "u1@x") && User.getInstance().isVisibleOnAttendeeList("E1"))
    }

    @Test fun serverFailureFinishesSpinner() {
        hiddenWithGroupMessaging()
        // No event was put on the server, so the positive click fails: only the finish-spinner
        // action is broadcast and visibility stays off.
        check(send)
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitBroadcast()
        assertEquals(listOf(finish), got.map { it.action })
        assertFalse(User.getInstance().isVisibleOnAttendeeList("E1"))
    }

    @Test fun signedOutShowsLoginOnlyAndEmptyEventDoesNothing() {
        // An empty event oid shows no dialog at all.
        check(send, event = "")
        assertTrue(fm.fragments.none { it is DefaultAlertDialogFragment })
        check(send)
        // Signed out, only the login dialog appears, under its own tag; no visibility prompt and
        // no broadcast follow.
        val login = fm.findFragmentByTag("sessionSchedulingDialog-general-login-required") as DefaultAlertDialogFragment
        assertEquals(activity.getString(R.string.visibility_login_required_message), text(login.dialog as AlertDialog))
        assertNull(fm.findFragmentByTag(TAG))
        assertTrue(got.isEmpty())
    }
}
