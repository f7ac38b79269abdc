/*
 * Shows a fixed list of attendee items with the shared attendee-list view holder. The list is set
 * at construction, so new data needs a new adapter.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListItemViewHolder

class RecipientListRecyclerAdapter(private val attendeeItems: List<AttendeeListItem>): RecyclerView.Adapter<AttendeeListItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeListItemViewHolder {
        return AttendeeListItemViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: AttendeeListItemViewHolder, position: Int) {
        // Every row is bound with false as the second argument.
        holder.bind(attendeeItems[position], false)
    }

    override fun getItemCount() = attendeeItems.size
}
