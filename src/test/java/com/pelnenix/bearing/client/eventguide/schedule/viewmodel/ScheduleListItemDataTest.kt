/*
 * Builds ScheduleListItemData from an in-memory SQLite cursor of four literal rows and checks how
 * text columns become flags, counts and a capacity status. The rows deliberately mix spellings of
 * true, blanks and NULLs, so each column's parsing is pinned down. The same row objects are then
 * asked for their capacity status, first signed out and then signed in.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.model.Session.Companion.CAPACITY_STATUS_AVAILABLE
import com.pelnenix.bearing.client.model.Session.Companion.CAPACITY_STATUS_FULL
import com.pelnenix.bearing.client.model.Session.Companion.CAPACITY_STATUS_NONE
import com.pelnenix.bearing.client.model.Session.Companion.CAPACITY_STATUS_PENDING
import com.pelnenix.bearing.client.model.Session.Companion.CAPACITY_STATUS_REGISTERED
import com.pelnenix.bearing.client.model.User
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleListItemDataTest {
    @Test
    fun mapsScheduleRowsAndTheirCapacityStatus() {
        // The database needs no schema: SQLite names VALUES columns column1, column2 and so on,
        // and the aliases rename them to the columns the builder reads.
        val cursor = SQLiteDatabase.create(null).rawQuery(
            "SELECT column1 oid, column2 schedule_item_oid, column3 registration_status, column4 is_editable," +
                " column5 my_invitation_is_organizer, column6 sent_invitees_count, column7 non_declined_sent_invitees_count," +
                " column8 capacity_type, column9 session_state, column10 session_external_source FROM (VALUES" +
                " ('a', 's1', NULL, 't', 'true', '3', 'x', 'limited', 'full', NULL)," +
                " ('b', 's2', 'pending_registration', '1', 'yes', NULL, '2', 'limited', NULL, NULL)," +
                " ('c', 's3', 'pending_unregistration', '0', 'TRUE', '', '4', NULL, NULL, NULL)," +
                " ('d', '', NULL, NULL, NULL, NULL, NULL, 'limited', NULL, 'ext'))", null)
        // The builder closes the cursor it is given, and a null cursor yields an empty list.
        val (a, b, c, d) = ScheduleListItemData.buildScheduleListItemData(cursor)
        assertTrue(cursor.isClosed)
        assertTrue(ScheduleListItemData.buildScheduleListItemData(null).isEmpty())

        fun flags(i: ScheduleListItemData) = listOf(i.isScheduled, i.isProcessingUserAction, i.isReservationPending, i.isEditable, i.isOrganizer)
        // A non-empty schedule_item_oid is scheduled unless it is pending_registration. Either
        // pending status sets processing and reservation-pending. is_editable accepts 't' and '1'
        // but not '0', and is_organizer accepts 'true' and 'TRUE' but not 'yes'. Row d, with an
        // empty schedule item oid, has every flag off.
        assertEquals(listOf(true, false, false, true, true), flags(a))
        assertEquals(listOf(false, true, true, true, false), flags(b))
        assertEquals(listOf(true, true, true, false, true), flags(c))
        assertEquals(listOf(false, false, false, false, false), flags(d))
        // Counts parse from text; the unparseable 'x', NULL and the empty string all become 0.
        assertEquals(listOf(3, 0, 0, 2, 0, 4), listOf(a, b, c).flatMap { listOf(it.numOfInviteesSent, it.numOfNoneDeclinedSent) })
        assertEquals(listOf("a", null, "pending_registration"), listOf(a.oid, a.name, b.registrationStatus))

        val user = User.getInstance()
        // Signed out, a full session reports FULL; once signed in, the same scheduled row reports
        // REGISTERED instead.
        assertEquals(CAPACITY_STATUS_FULL, a.getCapacityStatus(false, user))
        user.signIn("u1", "ann@example.com")
        assertEquals(CAPACITY_STATUS_REGISTERED, a.getCapacityStatus(false, user))
        assertEquals(CAPACITY_STATUS_PENDING, b.getCapacityStatus(false, user))
        // c and d report NONE when the first argument is false; d reports AVAILABLE when it is
        // true.
        assertEquals(CAPACITY_STATUS_NONE, c.getCapacityStatus(false, user))
        assertEquals(CAPACITY_STATUS_NONE, d.getCapacityStatus(false, user))
        assertEquals(CAPACITY_STATUS_AVAILABLE, d.getCapacityStatus(true, user))
    }
}
