/*
 * Checks TimeZoneDisplay and the two query strategies for an event running 2024-03-08 to
 * 2024-03-12. The stored display type picks the strategy only when the event has
 * ATTENDEE_ADJUSTABLE_TIMEZONE. Event.utcOffsets emits one offset for a zone without DST and one
 * SQL CASE branch per run of days for a zone crossing it. Each strategy's SQL fragments are also
 * run on real session rows.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.TimeZoneDisplay.DisplayType.LOCAL
import com.pelnenix.bearing.client.model.TimeZoneDisplay.applyTimeZoneOffset
import com.pelnenix.bearing.client.model.TimeZoneDisplay.getPreferredTimeZone
import com.pelnenix.bearing.client.model.TimeZoneDisplay.getTimeZoneStrategy
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.asSequence
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimeZoneTest {
    private fun event(zone: String, features: String = "ATTENDEE_ADJUSTABLE_TIMEZONE") = Event.fromJSON(JSONObject(
        mapOf("oid" to "e1", "time_zone" to zone, "start_date" to "2024-03-08", "end_date" to "2024-03-12", "features" to features)))

    @Test
    fun displayTypeIsKeptAndChoosesTheStrategy() {
        val adjustable = event("Asia/Tokyo")
        val fixed = event("Asia/Tokyo", "GROUP_MESSAGING")
        // Nothing is stored for e1 yet, so the event's own zone and strategy apply.
        assertFalse(TimeZoneDisplay.hasTimeZoneDisplayTypeBeenSet("e1"))
        assertTrue(getTimeZoneStrategy(adjustable) is EventTimeZoneQueryStrategy)
        assertEquals("Asia/Tokyo", adjustable.getPreferredTimeZone()!!.id)

        TimeZoneDisplay.setTimeZoneDisplayType("e1", LOCAL)
        assertEquals(LOCAL, TimeZoneDisplay.getTimeZoneDisplayType("e1"))
        // LOCAL switches strategy only for the event with the adjustable feature; the
        // GROUP_MESSAGING-only event keeps its zone.
        assertTrue(getTimeZoneStrategy(adjustable) is LocalTimeZoneQueryStrategy)
        assertTrue(getTimeZoneStrategy(fixed) is EventTimeZoneQueryStrategy)
        val local = TimeZone.getDefault().id
        assertEquals(local, adjustable.getPreferredTimeZone()!!.id)
        assertEquals("Asia/Tokyo", fixed.getPreferredTimeZone()!!.id)
        val start = adjustable.startCalendar
        // For the adjustable event, applyTimeZoneOffset moves the calendar into the local zone at
        // the same instant; for the fixed event it returns the very same calendar.
        assertEquals(local, start.applyTimeZoneOffset(adjustable).timeZone.id)
        assertEquals(start.timeInMillis, start.applyTimeZoneOffset(adjustable).timeInMillis)
        assertSame(start, start.applyTimeZoneOffset(fixed))
    }

    @Test
    fun utcOffsetIsConstantWithoutDstAndOneRunPerOffsetAcrossIt() {
        // Tokyo has no DST, so the result is a single constant: -540 minutes, the negation of
        // UTC+9.
        assertEquals("'-540 minutes' AS utc_offset", event("Asia/Tokyo").utcOffsets)
        // New York moves to daylight time on 03-10, so event days 03-08 to 03-09 get 300 minutes
        // and 03-10 to 03-12 get 240. Open-ended clauses extend the first and last offsets before
        // and after the event, and ELSE covers rows whose date is NULL.
        assertEquals("CASE WHEN date(start_datetime) < '2024-03-08' THEN '300 minutes'" +
            " WHEN date(start_datetime) BETWEEN '2024-03-08' AND '2024-03-09' THEN '300 minutes'" +
            " WHEN date(start_datetime) BETWEEN '2024-03-10' AND '2024-03-12' THEN '240 minutes'" +
            " WHEN date(start_datetime) > '2024-03-12' THEN '240 minutes' ELSE '0 minutes' END AS utc_offset",
            event("America/New_York").utcOffsets)
    }

    @Test
    fun strategiesSelectRowsOnTheEventDatabase() {
        PreferencesHelper.setSelectedEventOid("e1")
        // Sessions fall at noon on 03-01, 03-09, 03-11 and 03-20: one before the event, two during
        // it and one after.
        for ((oid, day) in listOf("a" to "01", "b" to "09", "c" to "11", "d" to "20"))
            Session().apply { this.oid = oid; put("start_datetime", "2024-03-$day 12:00:00") }.saveWithUpdatedAt(Date())
        val db = StorageManager.getInstance().databaseQueryHelper.getDatabase(EVENT)
        fun rows(from: String, where: String, column: String = "oid") =
            db.rawQuery("SELECT $column FROM $from WHERE $where ORDER BY oid", null).use { c -> c.asSequence().map { it.getString(0) }.toList() }

        val ny = event("America/New_York")
        val local = LocalTimeZoneQueryStrategy(ny)
        // The local strategy wraps sessions in a subquery that adds utc_offset per row: 300 for
        // the 03-01 and 03-09 rows, 240 for 03-11 and 03-20.
        val table = local.getTableOrSubquery("sessions")
        assertEquals(listOf("300 minutes", "300 minutes", "240 minutes", "240 minutes"), rows(table, "1", "utc_offset"))
        // Both strategies agree that only a is before the event and only d is after it.
        for (strategy in listOf(local, EventTimeZoneQueryStrategy(ny))) {
            val from = strategy.getTableOrSubquery("sessions")
            assertEquals(listOf("a"), rows(from, strategy.beforeEventExpression))
            assertEquals(listOf("d"), rows(from, strategy.afterEventExpression))
        }
        // The event strategy's date expression yields the plain calendar day of session b.
        assertEquals(listOf("2024-03-09"), rows("sessions", "oid = 'b'", EventTimeZoneQueryStrategy(ny).dateComparisonExpression))
    }
}
