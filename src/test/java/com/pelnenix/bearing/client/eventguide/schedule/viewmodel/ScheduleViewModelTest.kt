/*
 * Covers the schedule's two view models and their factories. The date spinner model must list
 * event days plus before/after labels, reload on content and display-type changes, and drop its
 * content observer and receiver when its store clears. TimeZoneViewModel must map a chosen day or
 * label to noon in the preferred zone and word its header. A last test checks that
 * SavedStateHandle values survive activity recreation and that two fragments of one activity share
 * a model. The await helper defined here is also used by NotificationSyncTest.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Intent
import android.net.Uri
import android.os.*
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate.Companion.getContext
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.*
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.*
import com.pelnenix.bearing.client.model.TimeZoneDisplay.DisplayType.LOCAL
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.*

internal fun <T> await(get: () -> T?): T {
    // Repeats up to 500 times: drains the main looper, returns the first non-null value of get,
    // otherwise sleeps 10 ms. After about five seconds it throws an AssertionError.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class ScheduleViewModelTest {
    /**
     * The title is delegated to the SavedStateHandle, so it is written into and restored from the
     * activity's saved state.
     */
    class Held(h: SavedStateHandle) : ViewModel() { var title: String? by h }

    /**
     * Every event starts on 2024-03-10, and by default has the adjustable-time-zone feature, which
     * lets the LOCAL display type take effect.
     */
    private fun event(oid: String, zone: String, end: String, f: String = "ATTENDEE_ADJUSTABLE_TIMEZONE") = Event.fromJSON(JSONObject()
        .put("oid", oid).put("time_zone", zone).put("start_date", "2024-03-10").put("end_date", end).put("features", f))

    /**
     * Each session's oid is its own start datetime string.
     */
    private fun sessions(vararg starts: String) = starts.forEach { Session().apply { oid = it; put("start_datetime", it) }.saveWithUpdatedAt(Date()) }

    @Test
    fun spinnerListsDaysAndFollowsChanges() {
        PreferencesHelper.setSelectedEventOid("e1")
        val ev = event("e1", "Pacific/Kiritimati", "2024-03-11")
        // The event is in a UTC+14 zone. Sessions fall before the event (03-08) and on its two
        // days.
        sessions("2024-03-08 12:00", "2024-03-10 01:00", "2024-03-11 02:00")
        val uri = EventContentProvider.buildEntityUri("e1", "sessions").build()
        val store = ViewModelStore()
        // The factory makes only the spinner model, and asking it for TimeZoneViewModel throws.
        // The shared store returns the existing model until it is cleared.
        fun spinner(observed: Uri) = ScheduleDateSpinnerViewModelFactory(ev, uri, observed).let {
            assertThrows(IllegalArgumentException::class.java) { it.create(TimeZoneViewModel::class.java) }
            ViewModelProvider(store, it).get(ScheduleDateSpinnerViewModel::class.java)
        }
        val vm = spinner(uri)
        val got = mutableListOf<List<String>>()
        // Reloading is enabled before load, and every delivered list is appended to got, so got's
        // size counts the loads.
        vm.enableReloadWhenContentChanged = true
        vm.load { got += it }
        val (b, a) = "Before Event" to "After Event"
        // The 03-08 session adds the Before Event label; no session lies after the event yet.
        assertEquals(listOf(b, "2024-03-10", "2024-03-11"), await { got.getOrNull(0) })
        sessions("2024-03-14 12:00")
        val resolver = getContext().contentResolver
        // Notifying the observed uri triggers a reload, and the 03-14 session adds After Event.
        resolver.notifyChange(uri, null)
        assertEquals(listOf(b, "2024-03-10", "2024-03-11", a), await { got.getOrNull(1) })
        // A new Uri replaces the old one's observer; the receiver stays registered once
        val other = EventContentProvider.buildEntityUri("e1", "speakers").build()
        repeat(2) { vm.observedUri = other }
        assertEquals(listOf(0, 1), listOf(uri, other).map { shadowOf(resolver).getContentObservers(it).size })
        // In local mode, with the device in UTC, 03-10 01:00 and 03-11 02:00 at UTC+14 become
        // 03-09 11:00 and 03-10 12:00. The day list therefore shifts back one day.
        TimeZoneDisplay.setTimeZoneDisplayType("e1", LOCAL)
        assertEquals(listOf(b, "2024-03-09", "2024-03-10", a), await { got.getOrNull(2) })
        // Waiting and draining again shows the display-type change caused exactly one reload.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, got.size)
        val lbm = LocalBroadcastManager.getInstance(getContext())
        val changed = Intent(ScheduleDateSpinnerViewModel.ACTION_TIME_ZONE_DISPLAY_CHANGED)
        // Clearing the store removes the content observer and the display-change receiver, so
        // sendBroadcast finds no receiver and returns false.
        store.clear()
        assertTrue(shadowOf(resolver).getContentObservers(uri).isEmpty())
        assertFalse(lbm.sendBroadcast(changed))
        // A model built with Uri.EMPTY registers no content observer but still registers the
        // display-change receiver.
        spinner(Uri.EMPTY)
        assertTrue(shadowOf(resolver).getContentObservers(Uri.EMPTY).isEmpty())
        assertTrue(lbm.sendBroadcast(changed))
        store.clear()
    }

    @Test
    fun timeZoneFollowsDateAndEvent() {
        val ny = "America/New_York"
        val noon = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone(ny) }
        // The expected instant is noon of that day in New York: local midnight plus 43,200,000 ms,
        // which is 12 hours.
        fun assertNoon(day: String, d: Date?) = assertEquals(noon.parse(day)!!.time + 43200000, d!!.time)
        val vm = TimeZoneViewModelFactory(event("e3", ny, "2024-03-11")).create(TimeZoneViewModel::class.java)
        assertTrue(vm.shouldDisplayHeader())
        vm.selectedDateValue = "2024-03-09"
        assertNoon("2024-03-09", vm.selectedDate)
        // New York changes to daylight time on 03-10, so a day before it gets the standard-time
        // header while After Event gets the daylight one.
        assertEquals("Times shown in Eastern Standard Time", vm.timeZoneHeaderText)
        // Before Event resolves to the day before the 03-10 start.
        vm.selectedDateValue = "Before Event"
        assertNoon("2024-03-09", vm.selectedDate)
        vm.selectedDateValue = "After Event"
        assertEquals("Times shown in Eastern Daylight Time", vm.timeZoneHeaderText)
        vm.event = event("e3", ny, "2024-03-20")
        // After Event resolves to the day after the new end date, 03-21.
        assertNoon("2024-03-21", vm.selectedDate)
        TimeZoneDisplay.setTimeZoneDisplayType("e3", LOCAL)
        assertEquals(TimeZone.getDefault(), vm.preferredTimeZone)
        assertEquals("Times shown in your local time zone", vm.timeZoneHeaderText)
        // Local mode, device zone (UTC here) east of the event's: noon of the chosen day on the device
        vm.selectedDateValue = "2024-03-12"
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-12 12:00"), vm.selectedDate)
        // Without the adjustable-time-zone feature the header is hidden and the event's zone
        // applies again despite LOCAL.
        vm.event = event("e3", ny, "2024-03-20", "")
        assertFalse(vm.shouldDisplayHeader())
        assertEquals(ny, vm.preferredTimeZone.id)
    }

    @Test
    fun savedStateAndActivityStore() {
        val cls = BaseDrawerOrBottomNavActivity::class.java
        val first = buildActivity(cls).setup()
        ViewModelProvider(first.get()).get(Held::class.java).title = "T"
        // The first activity's state is saved into a bundle, and the second activity is set up
        // from that bundle.
        val state = Bundle().also { first.saveInstanceState(it) }
        val activity = buildActivity(cls).setup(state).get()
        assertEquals("T", ViewModelProvider(activity).get(Held::class.java).title)
        val factory = TimeZoneViewModelFactory(event("e5", "UTC", "2024-03-10"))
        val (one, two) = List(2) {
            val fragment = Fragment()
            activity.supportFragmentManager.beginTransaction().add(fragment, "f$it").commitNow()
            // Each fragment's store comes from RequireActivityViewModelStore. Both fragments
            // receive the same TimeZoneViewModel, so the model lives at activity scope rather than
            // fragment scope.
            ViewModelProvider(RequireActivityViewModelStore(fragment)(), factory).get(TimeZoneViewModel::class.java)
        }
        assertSame(one, two)
    }
}
