/*
 * Builds display items for message recipients. The first time it has ids to look up, it loads the
 * Attendee records whose messaging_id is among them on the IO dispatcher and caches them sorted by
 * full name with suffix. It then maps each attendee to an AttendeeListItem, using a hidden-profile
 * name and avatar when that name is empty.
 */
package com.pelnenix.bearing.client.eventguide.messaging.viewmodel

import androidx.lifecycle.ViewModel

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.withContext

class RecipientListViewModel : ViewModel() {

    private var attendees: List<Attendee> = ArrayList()

    suspend fun loadAttendeeListItems(attendeeIds: List<String>): List<AttendeeListItem> {
        // Once the cache holds any attendees, later calls reuse it and ignore a different
        // attendeeIds list. An empty id list skips the query and returns whatever is already
        // cached, which starts out empty.
        if (attendeeIds.isNotEmpty() && attendees.isEmpty()) {
            withContext(Dispatchers.IO) {
                attendees = SyncObject.findByCriteria(Attendee::class.java, "messaging_id", attendeeIds)
                    .sortedBy { it.fullNameWithSuffix() }
            }
        }

        return attendees.map { attendee ->
            val builder = AttendeeListItem.Builder().apply {
                fromAttendee(attendee)
            }

            // Attendees without a visible name are shown as a hidden profile
            if (attendee.fullNameWithSuffix().isEmpty()) {
                builder.firstName(ApplicationDelegate.getContext().getString(R.string.attendee_detail_hidden_profile_name))
                builder.avatarUrl("drawable://${R.drawable.hidden_profile_avatar}")
                builder.build()
            } else {
                builder.build()
            }
        }
    }
}
