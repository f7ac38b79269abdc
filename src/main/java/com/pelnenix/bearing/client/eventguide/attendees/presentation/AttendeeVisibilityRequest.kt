/*
 * Makes the signed-in user visible in an event's attendee list. onRequestStart runs on the
 * caller's thread. A worker on the IO dispatcher then posts the user's ident to the visibility URL
 * for the event. Only a 200 reply that is not an ErrorHttpResult counts as success, and only then
 * is the local flag set. Any exception is logged and counts as failure. The outcome callback runs
 * on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.attendees.presentation

import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Makes the signed-in user visible in an event's attendee list on the server.
 */
object AttendeeVisibilityRequest {
    private const val TAG = "AttendeeVisibilityRequest"

    /**
     * After onRequestStart, exactly one of onRequestSucceeded or onRequestFailed follows.
     */
    interface IAttendeeVisibilityCallback {
        fun onRequestStart()
        fun onRequestSucceeded()
        fun onRequestFailed()
    }

    /**
     * Tells the server, then marks the user visible locally; the callback hears of the start at
     * once and of the outcome on the main thread.
     */
    @JvmStatic
    fun makeAttendeeVisibleInList(eventOid: String, callback: IAttendeeVisibilityCallback?) {
        callback?.onRequestStart()
        work("AttendeeVisibility", Dispatchers.IO) {
            val url = CompassUriBuilder(UrlType.ATTENDEE_VISIBILITY).apply {
                // The oid is appended as an already encoded path segment, so it is not escaped.
                appendEncodedPath(eventOid)
            }.toString()
            val body = JSONObject().put("ident", User.getInstance().getIdent())
            val succeeded = try {
                // waitForResponse blocks this IO worker until the reply arrives.
                val result = CompassHttpClient.getInstance().post(url, body, null).waitForResponse()
                // Both checks are needed, for example a 200 status wrapped as an ErrorHttpResult
                // still fails.
                result.statusCode == HttpURLConnection.HTTP_OK && result !is ErrorHttpResult
            } catch (e: Exception) {
                CCLogger.error(TAG, "makeAttendeeVisibleInList", "Request failed", e)
                false
            }
            if (succeeded) {
                User.getInstance().setVisibleOnAttendeeList(eventOid, true)
            } else {
                // Also logged after an exception, so a failed request is logged twice.
                CCLogger.warn(TAG, "makeAttendeeVisibleInList", "Server refused visibility for $eventOid")
            }
            // Switches to the main thread so callbacks may touch views.
            withContext(Dispatchers.Main) {
                if (succeeded) callback?.onRequestSucceeded() else callback?.onRequestFailed()
            }
        }
    }
}
