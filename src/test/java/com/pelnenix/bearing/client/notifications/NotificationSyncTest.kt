/*
 * Runs NotificationSync against a local BackendServer for event e1 and checks which notifications
 * it stores and what it records as notificationLastSyncDate. sync() hands the task a Messenger on
 * the main looper and waits until any message arrives, which marks the end of a run. The tests
 * cover new versus existing notifications, advancing the last-sync date, and runs with no event,
 * an interrupt, or an unparseable stored date.
 */
package com.pelnenix.bearing.client.notifications

import android.os.*
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.await
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.*
import com.pelnenix.bearing.client.model.Notification.NotificationState.*
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.stubs.BackendServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.*
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class NotificationSyncTest {
    private val server = BackendServer().start()
    /**
     * Read fresh from the event settings on every access.
     */
    private val lastSync get() = EventSetting.settingValueForName("notificationLastSyncDate")

    @Before fun setUp() = PreferencesHelper.setSelectedEventOid("e1").also { CompassUriBuilder.serverUrl = server.url }

    @After fun tearDown() = server.stop()

    private fun serve(oid: String, at: String) = server.putNotification("e1", JSONObject()
        .put("type", "EventNotification").put("oid", oid).put("created_at", at).put("notification_state", "READ"))

    private fun stored(oid: String) = SyncObject.findFirstByField(EventNotification::class.java, "oid", oid)

    /**
     * Unless a prepared task is passed, each call uses a new NotificationSync with a false
     * AtomicBoolean. The wait ends on the first message or fails after await's roughly five-second
     * limit.
     */
    private fun sync(t: NotificationSync = NotificationSync(AtomicBoolean(false))) {
        var done = false
        t.sync(Messenger(Handler(Looper.getMainLooper()) { done = true; true }))
        await { done.takeIf { it } }
    }

    @Test
    fun savesNewOnceThenAsksForNewer() {
        serve("n1", "2024-05-01T10:15:30Z")
        serve("n2", "2024-05-01T09:00:00Z")
        EventNotification().apply { oid = "n2"; notificationState = READ }.saveWithUpdatedAt(Date())
        sync()
        // New n1 is stored UNREAD with updatedBy C even though the server sent READ; n2, already
        // stored, keeps its own state.
        assertEquals(UNREAD to "C", stored("n1")!!.run { notificationState to updatedBy })
        assertEquals(READ, stored("n2")!!.notificationState)
        // The saved date is the newest created_at plus one second: 10:15:30 becomes 10:15:31.
        assertEquals("2024-05-01T10:15:31Z", lastSync)
        assertTrue(shadowOf(ApplicationDelegate.getContext().contentResolver).notifiedUris.any { it.uri == EventContentProvider.buildEntityUri("e1", "notifications").build() })
        serve("n3", "2024-05-01T10:15:00Z")
        serve("n4", "2024-05-02T08:00:00Z")
        sync()
        // n3 is older than the saved date, so the second sync skips it, while n4 advances the date
        // to 08:00:01.
        assertNull(stored("n3"))
        assertEquals("2024-05-02T08:00:01Z", lastSync)
    }

    @Test
    fun savesNothingWithoutEventOnErrorOrInterrupt() {
        serve("n1", "2024-05-01T10:15:30Z")
        // With no selected event, the run saves nothing.
        PreferencesHelper.setSelectedEventOid(null)
        sync()
        PreferencesHelper.setSelectedEventOid("e1")
        sync(NotificationSync(AtomicBoolean(false)).apply { interrupt() })
        // An unparseable stored date makes the run save nothing and leaves the value unchanged.
        EventSetting.saveSettingValueForName("bad", "notificationLastSyncDate", true)
        sync()
        // Across all three runs, no notification was stored.
        assertEquals(0L, SyncObject.getCount(Notification::class.java))
        assertEquals("bad", lastSync)
    }
}
