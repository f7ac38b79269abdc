/*
 * Parcelable visibility request that reports its lifecycle to the app through
 * LocalBroadcastManager. Start broadcasts a start-spinner action and failure a finish-spinner
 * action. Success broadcasts an intent whose action is the request's own type, carrying the oid
 * when there is one. Cancellation sends nothing.
 */
package com.pelnenix.bearing.client.util.request

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import kotlinx.parcelize.Parcelize

@Parcelize
class AttendeeVisibilityActionRequest(
    val type: String,
    private val oid: String?,
) : Request(), AttendeeVisibilityRequest.IAttendeeVisibilityCallback {

    override fun onRequestStart() {
        val intent = Intent("com.pelnenix.visibilityStartSpinner")
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            .sendBroadcast(intent)
    }

    /**
     * Success does not send the finish-spinner action; it sends the type action, so receivers of
     * that action handle what follows.
     */
    override fun onRequestSucceeded() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            .sendBroadcast(actionIntent)
    }

    override fun onRequestFailed() {
        val intent = Intent("com.pelnenix.visibilityFinishSpinner")
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            .sendBroadcast(intent)
    }

    override fun onRequestCancelled() {
        // NA
    }

    /**
     * Built anew on every read, so each success broadcast gets a fresh Intent.
     */
    private val actionIntent: Intent
        /**
         * Generates the appropriate action intent to broadcast based on the Visibility Request type
         */
        get() {
            val actionIntent = Intent(type)

            // A null or empty oid leaves out the extra, so receivers must treat visibleMessageOid
            // as optional.
            if (!oid.isNullOrEmpty()) {
                actionIntent.putExtra("visibleMessageOid", oid)
            }
            return actionIntent
        }
}
