/*
 * The last link of the attendee visibility chain, which asks for the attendee to be made visible
 * in the list for the event given at construction. @Parcelize generates the Parcel code for the
 * eventOid property.
 */
package com.pelnenix.bearing.client.eventguide.attendees

import android.os.Parcelable

import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler

import kotlinx.parcelize.Parcelize

@Parcelize
class HiddenAttendeeOptionsRequestHandler(private val eventOid: String) : RequestHandler(), Parcelable {

    override fun executeRequest(request: Request?) {
        // Any other request type, including null, is dropped without further action.
        if (request is AttendeeVisibilityActionRequest) {
            // The request itself is the callback that hears how the visibility change went.
            AttendeeVisibilityRequest.makeAttendeeVisibleInList(eventOid, request)
        }
    }
}
