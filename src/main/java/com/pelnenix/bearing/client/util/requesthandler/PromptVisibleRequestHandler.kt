/*
 * Handler that asks the user, through an alert dialog, to update a hidden profile before a
 * visibility action goes ahead. The dialog carries the original request and this handler's
 * successorRequest for the positive button, so confirming continues the flow and cancelling leaves
 * it there.
 */
package com.pelnenix.bearing.client.util.requesthandler

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.util.request.AttendeeVisibilityActionRequest
import com.pelnenix.bearing.client.util.request.Request
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment
import kotlinx.parcelize.Parcelize

@Parcelize
class PromptVisibleRequestHandler : RequestHandler() {

    override fun executeRequest(request: Request) {
        showMessagingVisibilityDialog(request)
    }


    private fun showMessagingVisibilityDialog(request: Request) {

        // Any other request type is dropped here with no dialog and no hand-off.
        if (request !is AttendeeVisibilityActionRequest) return

        // The body text depends on the type: for example "com.pelnenix.visibilitySendMessage" gets
        // the messaging text, while any type outside the three listed gets the activity feed text.
        val bodyMessageId = when (request.type) {
            "com.pelnenix.visibilityEnableTextBox",
            "com.pelnenix.visibilitySendMessage",
            "com.pelnenix.visibilityComposeMessage",
            -> R.string.messaging_hidden_profile_update_body

            else -> R.string.activity_feed_hidden_profile_update_body
        }

        val dialog = DefaultAlertDialogFragment.Builder().apply {
            setTitle(R.string.activity_feed_hidden_profile_update_title)
            setMessage(bodyMessageId)
            setPositiveButtonText(R.string.attendees_list_hidden_profile_banner_button)
            setNegativeButtonText(R.string.universal_cancel)
            // The dialog's positive button decides when successorRequest runs; this handler does
            // not run it itself.
            setPositiveRequestHandler(successorRequest)
            setMainRequest(request)
        }.build()

        (ApplicationDelegate.getContext() as ApplicationDelegate).showDialog(
            dialog,
            DefaultAlertDialogFragment.TAG
        )

    }

}
