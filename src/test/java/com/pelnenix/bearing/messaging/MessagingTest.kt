/*
 * Drives the messaging client against a local BackendServer and a PubNubServer stub: the REST
 * calls, channel lookup with and without network, the attendee picker, the recipient list and
 * PubNub publish, subscribe and history. Each test signs in as me on event e1 and points
 * CompassUriBuilder at the stub, so channel names come out as channel.ch1, channel.ch2 and so on,
 * in creation order. Asynchronous steps are awaited by polling, which runs the main looper between
 * checks.
 */
package com.pelnenix.bearing.messaging

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Window
import android.widget.*
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel.Type
import com.pelnenix.bearing.client.eventguide.messaging.api.*
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.service.PubnubManager
import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper
import com.pelnenix.bearing.client.eventguide.messaging.view.ConversationActivity
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.*
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.stubs.*
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.*

private fun await(done: () -> Boolean) {
    // Polls for up to 10 seconds, running the main looper each round; the last assertTrue turns a
    // timeout into a test failure.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) idle()
    assertTrue(done())
}

/**
 * Runs the queued main-thread tasks, then sleeps 20 ms so that server and client threads can
 * progress.
 */
private fun idle() = ShadowLooper.idleMainLooper().also { Thread.sleep(20) }

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Started in the constructor, so each test instance gets its own server and an empty channel
     * list.
     */
    private val server = BackendServer().start()
    private val api = PublicanMessagingAPI()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CompassUriBuilder.serverUrl = server.url
        User.getInstance().signIn("me", "me@x")
        PreferencesHelper.setSelectedEventOid("e1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Stores an attendee whose messaging_id is the id the tests pass around; first and last names
     * may be null.
     */
    private fun attendee(oid: String, first: String?, last: String?, id: String) =
        Attendee().apply { this.oid = oid; put("first_name", first); put("last_name", last); put("messaging_id", id) }.saveWithUpdatedAt(Date())

    /**
     * Clears the active network so the client behaves as if it has no connection.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Fetches the subscriptions from the server and picks the channel by name; getValue throws
     * when it is absent.
     */
    private fun cached(name: String) = api.getSubscriptions()!!.readChannels().getValue(name)

    /**
     * Attendee names of the rows now laid out, in display order.
     */
    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.attendee_name)!!.text.toString() }

    @Test
    fun apiCalls() {
        // This is the first channel, ch1; blocking you makes the other member, me, appear in
        // blocked_by.
        val channel = api.requestChannel(listOf("you", "me"))!!
        assertTrue(api.block("ch1", "you", true))
        assertTrue(cached(channel.name).isBlockedBy("me"))
        assertTrue(api.block("ch1", "you", false))
        assertFalse(cached(channel.name).isBlockedBy("me"))
        // ch9 is unknown, so the server answers 404 and block returns false.
        assertFalse(api.block("ch9", "you", true))
        assertTrue(api.carbonCopy("hi", "me", "Me", "you", "You", "d"))
        assertEquals("hi", server.carbonCopies().single().getString("text"))
        // The server rejects empty text with 400, and an empty user oid likewise.
        assertFalse(api.carbonCopy("", "me", "Me", "you", "You", "d"))
        assertNull(api.requestChannel(listOf("you", "")))
        // With no network, both calls return null without reaching the server.
        offline()
        assertNull(api.getSubscriptions())
        assertNull(api.requestChannel(listOf("you", "me")))
    }

    @Test
    fun processChannel() = runBlocking {
        // Three channels ch1 to ch3, where only ch1 (you and me) lists you in blocked_by.
        server.addChannel(listOf("you", "me"), listOf("you"))
        server.addChannel(listOf("him", "me"))
        server.addChannel(listOf("him", "her", "me"))
        val online = MessagingHelper.processChannel(listOf("you"))!!
        assertEquals("channel.ch1", online.getString("messaging_channel"))
        // The other member, you, blocks me, so blocked is true and blocking is false.
        assertTrue(online.getBoolean("messaging_blocked"))
        assertFalse(online.getBoolean("messaging_blocking"))
        // Binding the device to me makes the subscriptions hold every channel with me; the fetch
        // happens before going offline.
        server.bindDevice(PreferencesHelper.getDeviceId(), "me")
        api.getSubscriptions()
        offline()
        // Offline, the channel with you is still found, while him and an unknown user give null.
        assertEquals("channel.ch1", MessagingHelper.processChannel(listOf("you"))!!.getString("messaging_channel"))
        assertNull(MessagingHelper.processChannel(listOf("him")))
        assertNull(MessagingHelper.processChannel(listOf("nobody")))
        assertTrue(MessagingHelper.hasExchangedMessages("you"))
        assertFalse(MessagingHelper.hasExchangedMessages("her"))
    }

    @Test
    fun groupPicker() {
        attendee("a1", "Ann", "Lee", "you")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The messaging id you maps to attendee a1, which is preselected in the picker intent.
        MessagingHelper.openGroupMessagePicker(activity, "you")
        val intent = shadowOf(activity).nextStartedActivity
        assertArrayEquals(arrayOf("a1"), intent.getStringArrayExtra(AttendeePickerActivity.EXTRA_PRESELECTED_OIDS))
    }

    @Test
    fun picker() {
        attendee("a1", "Ann", "Lee", "you")
        attendee("a2", "Bob", "Ray", "bob")
        attendee("a3", "Cy", "Lee", "cy")
        // A message picker with nothing preselected.
        val intent = AttendeePickerActivity.buildAttendeePickerIntent(app, Type.MESSAGE, arrayOf(), listOf())
        val controller = Robolectric.buildActivity(AttendeePickerActivity::class.java, intent).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Builds the options menu on a RoboMenu by hand so the action_next view can be clicked
        // directly.
        val menu = RoboMenu(activity).also { activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it) }
        val next = menu.findItem(R.id.action_next).actionView as TextView
        await { list.childCount == 3 }
        activity.findViewById<EditText>(R.id.search_text)!!.setText("lee")
        // The search lee keeps Ann Lee and Cy Lee and drops Bob Ray; Next stays disabled while
        // nothing is selected.
        await { names(list) == listOf("Ann Lee", "Cy Lee") }
        assertFalse(next.isEnabled)
        list.getChildAt(0).performClick()
        val selected = activity.findViewById<LinearLayout>(R.id.selected_attendees)!!
        // Selecting a row adds a chip with the name and a cross; clicking the chip removes it and
        // disables Next again.
        assertEquals("Ann Lee ✕", (selected.getChildAt(0) as TextView).text)
        assertTrue(next.isEnabled)
        selected.getChildAt(0).performClick()
        assertFalse(next.isEnabled)
        list.getChildAt(0).performClick()
        next.performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val conversation = shadowOf(activity).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, conversation.component!!.className)
        // Next asks for the channel of Ann (you) and me, the server's first channel, and opens the
        // conversation on channel.ch1.
        assertEquals("channel.ch1", conversation.getStringExtra("messaging_channel"))
        // A second request is sent and the screen is then destroyed; no conversation may be
        // started after that.
        next.performClick()
        controller.pause().stop().destroy()
        repeat(50) { idle() }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun recipientList() {
        attendee("a1", "Zoe", "Ames", "z")
        // An attendee with no names is shown as Hidden Profile.
        attendee("a2", null, null, "h")
        attendee("a3", "Bo", "Cole", "b")
        val extras = Bundle().apply { putStringArray("messaging_users", arrayOf("z", "h", "b")) }
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.buildIntent(app, extras)).setup().get()
        val participants = conversation.findViewById<TextView>(R.id.conversation_participants)!!
        // The header keeps the order of messaging_users.
        assertEquals("Zoe Ames, Hidden Profile, Bo Cole", participants.text.toString())
        participants.performClick()
        val intent = shadowOf(conversation).nextStartedActivity
        val controller = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)!!
        await { list.childCount == 3 }
        // The recipient list orders them differently from the header.
        assertEquals(listOf("Hidden Profile", "Bo Cole", "Zoe Ames"), names(list))
        // Returning to the screen lists them again under one divider
        val adapter = list.adapter
        // Going back to the screen builds a new adapter, and the list must still hold a single
        // item decoration.
        controller.pause().stop().restart().start().resume()
        await { list.adapter !== adapter && list.childCount == 3 }
        assertEquals(1, list.itemDecorationCount)
        val avatar = list.getChildAt(0).findViewById<ImageView>(R.id.attendee_avatar)!!
        // The first row's avatar must come from exactly this drawable resource.
        assertEquals(2131230886, shadowOf(avatar.drawable).createdFromResId)
        // Opening the recipient list logs an analytics event whose message contains Recipients.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsEngine").any { "Recipients" in it.msg })
    }

    @Test
    fun pubnub() {
        val pn = PubNubServer().start()
        // Sender and receiver share credentials pointing at the stub's origin.
        val credentials = MessagingCredentials("pub", "sub", null, pn.origin)
        val sender = PubnubManager(credentials)
        val receiver = PubnubManager(credentials)
        val received = CopyOnWriteArrayList<String>()
        fun send(channel: String, text: String) = sender.publishMessage(Message(channel, text, "u1", "Ann", "d"))
        fun history(count: Int, reverse: Boolean) = CopyOnWriteArrayList<String>().also { texts ->
            sender.getHistory("ch", count, reverse, -1, object : PNCallback<PNHistoryResult>() {
                override fun onResponse(result: PNHistoryResult?, status: PNStatus) =
                    result!!.messages.forEach { texts.add(it.entry.asJsonObject["text"].asString) }
            })
            await { texts.size == count }
        }
        receiver.initSubsAndListener(listOf("ch"), SubPnCallback { received.add(it.channel + ":" + it.text) })
        // Publishing before the stub has the subscription could lose messages.
        await { pn.awaitSubscribed("ch", 0) }
        // Waiting after each send keeps the delivery order fixed.
        listOf("one", "two", "three").forEachIndexed { i, text -> send("ch", text); await { received.size == i + 1 } }
        assertEquals(listOf("ch:one", "ch:two", "ch:three"), received)
        // Without reverse the newest two come back; with reverse, the oldest two.
        assertEquals(listOf("two", "three"), history(2, false))
        assertEquals(listOf("one", "two"), history(2, true))
        receiver.unsubscribe("ch")
        receiver.newSubscription("ch2")
        await { pn.awaitSubscribed("ch2", 0) }
        // ch is unsubscribed, so lost never arrives, and kept on ch2 makes the fourth entry.
        send("ch", "lost")
        send("ch2", "kept")
        await { received.size == 4 }
        receiver.stopPubnub()
        send("ch2", "after stop")
        repeat(50) { idle() }
        // After stopPubnub, later messages are not delivered.
        assertEquals("ch2:kept", received.last())
        assertEquals(4, received.size)
        sender.stopPubnub()
        pn.stop()
    }
}
