/*
 * An immutable attendee row, made through Builder, usually from an Attendee. displayName joins the
 * non-blank name parts with single spaces.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model

import com.pelnenix.bearing.client.model.Attendee

/**
 * One row of an attendee list. `avatarUrl` may be `drawable://<resource id>`.
 */
class AttendeeListItem private constructor(val firstName: String?,
                                           val lastName: String?,
                                           val suffix: String?,
                                           val avatarUrl: String?) {

    /**
     * For example, "Ana", null and "Jr." give "Ana Jr."; with every part missing the result is "".
     */
    val displayName: String
        get() = listOf(firstName, lastName, suffix).filterNot { it.isNullOrBlank() }.joinToString(" ")

    class Builder {
        private var firstName: String? = null
        private var lastName: String? = null
        private var suffix: String? = null
        private var avatarUrl: String? = null

        // Sets all four fields, so call it before firstName or avatarUrl to override one of them.
        fun fromAttendee(attendee: Attendee) = apply {
            firstName = attendee.firstName
            lastName = attendee.lastName
            suffix = attendee.suffix
            avatarUrl = attendee.imageUrl
        }

        fun firstName(firstName: String?) = apply { this.firstName = firstName }

        fun avatarUrl(avatarUrl: String?) = apply { this.avatarUrl = avatarUrl }

        fun build() = AttendeeListItem(firstName, lastName, suffix, avatarUrl)
    }
}
