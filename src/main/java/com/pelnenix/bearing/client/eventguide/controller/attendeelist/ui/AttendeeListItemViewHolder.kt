/*
 * One attendee row. create inflates the row layout, and bind fills in the name, the avatar and the
 * selected state. A recycled holder is rebound in full.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.model.AttendeeListItem

class AttendeeListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * Avatars with this prefix name a drawable resource id rather than a remote image.
         */
        private const val DRAWABLE_SCHEME = "drawable://"

        @JvmStatic
        fun create(parent: ViewGroup): AttendeeListItemViewHolder = AttendeeListItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.attendee_list_item, parent, false))
    }

    /**
     * Throws if the layout lacks the id, so a layout mistake fails at creation, not at bind.
     */
    val avatar: ImageView = ViewCompat.requireViewById(itemView, R.id.attendee_avatar)
    val name: TextView = ViewCompat.requireViewById(itemView, R.id.attendee_name)

    /**
     * Shows the item; a `drawable://<id>` avatar shows that drawable, other avatars are not loaded
     * and show the placeholder.
     */
    fun bind(item: AttendeeListItem, isSelected: Boolean) {
        name.text = item.displayName
        val avatarUrl = item.avatarUrl
        if (avatarUrl != null && avatarUrl.startsWith(DRAWABLE_SCHEME)) {
            avatar.setImageResource(avatarUrl.removePrefix(DRAWABLE_SCHEME).toInt())
        } else {
            // Also resets a recycled row that last showed a drawable avatar.
            avatar.setImageResource(R.drawable.attendee_avatar)
        }
        // Lets selector drawables in the row layout show the selected look.
        itemView.isSelected = isSelected
    }
}
