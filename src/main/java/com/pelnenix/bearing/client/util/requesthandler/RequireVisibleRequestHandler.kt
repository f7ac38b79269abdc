/*
 * Chain step that lets a visibility action succeed at once when no prompt is needed, and otherwise
 * passes it to the next handler.
 */
package com.pelnenix.bearing.client.util.requesthandler

import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request
import kotlinx.parcelize.Parcelize

@Parcelize
class RequireVisibleRequestHandler(
    private val eventOid: String,
) : RequestHandler() {

    override fun executeRequest(request: Request) {
        if (request !is AttendeeVisibilityActionRequest) return

        // The first matching branch wins, and only when neither applies does the chain continue.
        when {
            User.getInstance().isVisibleOnAttendeeList(eventOid) -> request.onRequestSucceeded()
            // With group messaging off, the three messaging types succeed even for a hidden user;
            // for example a hidden user's visibilityComposeMessage succeeds directly.
            Event.isFeatureEnabled(Event.Feature.GROUP_MESSAGING).not() &&
                (
                    request.type == "com.pelnenix.visibilitySendMessage" ||
                        request.type == "com.pelnenix.visibilityComposeMessage" ||
                        request.type == "com.pelnenix.visibilityEnableTextBox"
                    ) -> request.onRequestSucceeded()

            else -> runNextRequestHandler(request)
        }

    }
}
