/*
 * Runs an attendee action through a chain of handlers: a login check with its own dialog type, a
 * check that requires visibility for the event, a prompt to become visible, and finally the
 * handler that makes the attendee visible.
 */
package com.pelnenix.bearing.client.eventguide.attendees

import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.RequestBuilder
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler
import com.pelnenix.bearing.client.util.requesthandler.PromptVisibleRequestHandler
import com.pelnenix.bearing.client.util.requesthandler.RequireVisibleRequestHandler

object VisibilityRequirements {
    @JvmStatic
    fun handleCheckAttendeeVisibility(eventOid: String?, action: String, oid: String?) {
        // Both null and an empty event id end here, so no chain is built and no login prompt is
        // shown.
        if (eventOid.isNullOrEmpty()) {
            return
        }
        RequestBuilder().run {
            val request = AttendeeVisibilityActionRequest(action, oid)
            chainRequest(LoginRequiredRequestHandler().apply {
                loginRequiredDialogType = "sessionSchedulingDialog-general-login-required"
            })
            chainRequest(RequireVisibleRequestHandler(eventOid))
            chainRequest(PromptVisibleRequestHandler())
            chainRequest(HiddenAttendeeOptionsRequestHandler(eventOid))
            // A fresh chain is built on every call and gets a new request carrying the action and
            // the oid, which may be null.
            build().executeRequest(request)
        }
    }
}
