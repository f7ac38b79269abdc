package com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel

import androidx.lifecycle.ViewModel

import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.withContext

/**
 * The picker's state: which attendees may be listed and which are selected.
 */
class AttendeePickerViewModel : ViewModel() {

    enum class Type { MESSAGE }

    var type: Type? = null
    var excludedOids: List<String> = emptyList()
    /**
     * Kept here, not in the view, so it survives the fragment's view being recreated.
     */
    val selectedAttendees: MutableList<Attendee> = ArrayList()

    /**
     * Selected attendees without a messaging id are left out.
     */
    val attendeeMessagingIds: List<String>
        get() = selectedAttendees.mapNotNull { it.messagingId }

    fun isSelected(attendee: Attendee) = selectedAttendees.any { it.oid == attendee.oid }

    /**
     * The event's attendees whose first or last name contains [search], by name, without the
     * excluded ones.
     */
    suspend fun findAttendees(search: String): List<Attendee> = withContext(Dispatchers.IO) {
        // Wrapped for a substring match: "an" becomes "%an%" and matches "Jane". Empty text
        // becomes "%%", which matches every non-null name.
        val pattern = "%$search%"
        // Exclusions are filtered after the query, so the database order by first and last name is
        // kept.
        SyncObject.findByCriteria(false, Attendee::class.java, "first_name LIKE ? OR last_name LIKE ?",
                arrayOf(pattern, pattern), "first_name, last_name", null)
                .filter { it.oid !in excludedOids }
    }

    suspend fun findAttendeesByOid(oids: List<String>): List<Attendee> = withContext(Dispatchers.IO) {
        SyncObject.findByCriteria(Attendee::class.java, "oid", oids)
    }
}
