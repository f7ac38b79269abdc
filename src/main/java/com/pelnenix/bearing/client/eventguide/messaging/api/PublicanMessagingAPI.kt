/*
 * Wraps the server's messaging endpoints: it fetches subscriptions, requests a channel for a set
 * of users, sets a block flag and sends a carbon copy of a message. Each public method builds its
 * URL with a private helper, sends a request through the shared CompassHttpClient, waits for the
 * response and checks the status before reading it. The first two methods return a model built
 * from the JSON body, or null on failure. The other two return true only on a successful status.
 * Failures are logged rather than thrown.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

import androidx.annotation.WorkerThread

import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.bearing.net.httpclient.HttpResult
import com.pelnenix.bearing.net.httpclient.JsonHttpResult
import com.pelnenix.util.CCLogger

import java.net.HttpURLConnection

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The [MessagingAPI] implementation for Publican.
 */
class PublicanMessagingAPI : MessagingAPI {

    companion object {
        private const val TAG = "PublicanMessagingAPI"
    }

    /**
     * Returns null without sending a request when no network is available.
     */
    override fun getSubscriptions(): MessagingSubscriptions? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }
        val url = buildRequestSubscriptionsUrl()
        val response: HttpResult = CompassHttpClient.getInstance().get(url, null, null).waitForResponse()
        val statusCode: Int = response.statusCode
        // Any status other than 200 counts as failure, including other 2xx codes.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions, status = $statusCode")
            return null
        }
        var result: MessagingSubscriptions? = null
        // A 200 response still yields null when the result is not JSON or has no JSON body, so
        // callers must handle null even after a successful status.
        if (response is JsonHttpResult && response.json != null) {
            result = MessagingSubscriptions(response.json)
        } else {
            CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = $response")
        }
        return result
    }

    /**
     * Annotated for worker threads because it waits for the PUT response before returning.
     */
    @WorkerThread
    override fun requestChannel(userOids: List<String>): MessagingChannel? {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return null
        }
        // One null or empty oid rejects the whole list before any request is sent, so the server
        // never receives a partial user set.
        if (userOids.any { it.isNullOrEmpty() }) {
            CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty")
            return null
        }
        val url = buildRequestChannelUrl()
        try {
            val postData = JSONObject()
            // The body looks like {"user_oids": [...], "device_id": ...}, with the oids in list
            // order.
            postData.put("user_oids", JSONArray(userOids))
            postData.put("device_id", PreferencesHelper.getDeviceId())
            val response: HttpResult = CompassHttpClient.getInstance().put(url, postData, null).waitForResponse()
            val statusCode: Int = response.statusCode
            if (statusCode != HttpURLConnection.HTTP_OK) {
                CCLogger.error(TAG, "requestChannel", "Failed to request channel, status = $statusCode")
                return null
            }
            var result: MessagingChannel? = null
            // A 200 result that is neither JSON nor an ErrorHttpResult also returns null, but
            // without a log entry.
            if (response is JsonHttpResult && response.json != null) {
                result = MessagingChannel(response.json)
            } else if (response is ErrorHttpResult) {
                CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = $response")
            }
            return result
        } catch (e: JSONException) {
            CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", e)
        }
        return null
    }

    /**
     * Unlike the two methods above, this does not check network availability first, so offline
     * failures show up as a non-200 status or an error result. The same call both blocks and
     * unblocks, depending on on.
     */
    override fun block(channelOid: String, userOid: String, on: Boolean): Boolean {
        val url = buildBlockUrl()
        try {
            val postData = JSONObject()
            postData.put("channel_oid", channelOid)
            postData.put("user_oid", userOid)
            postData.put("block", on)
            postData.put("device_id", PreferencesHelper.getDeviceId())
            val response: HttpResult = CompassHttpClient.getInstance().put(url, postData, null).waitForResponse()
            // Success needs both a 200 status and a result that is not an ErrorHttpResult. Any
            // response body is ignored.
            if (response.statusCode != HttpURLConnection.HTTP_OK || response is ErrorHttpResult) {
                CCLogger.error(TAG, "block", "Failed to block user = $userOid for channelOid = $channelOid, status = ${response.statusCode}")
                return false
            }
            return true
        } catch (e: JSONException) {
            CCLogger.error(TAG, "block", "Failed to block user = $userOid for channelOid = $channelOid", e)
        }
        return false
    }

    /**
     * Sends the message fields as a POST body. sendDate is passed through as given and is not
     * parsed or checked here.
     */
    override fun carbonCopy(text: String, senderOid: String, senderName: String,
                            receiverOid: String, receiverName: String, sendDate: String): Boolean {
        try {
            val url = buildCarbonCopyUrl()

            val postData = JSONObject()
            postData.put("text", text)
            postData.put("sender_oid", senderOid)
            postData.put("sender_name", senderName)
            postData.put("receiver_oid", receiverOid)
            postData.put("receiver_name", receiverName)
            postData.put("send_date", sendDate)

            val response = CompassHttpClient.getInstance().post(url, postData, null).waitForResponse()
            val statusCode = response.statusCode
            // Only the status is checked here, so an error result that carries status 200 would
            // still count as success.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = $statusCode")
                return false
            }
            return true
        } catch (e: JSONException) {
            CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message",e)
        }
        return false
    }

    private fun buildRequestChannelUrl(): String {
        return CompassUriBuilder(UrlType.V3_MESSAGING_CHANNELS).toString()
    }

    /**
     * Builds the subscriptions URL with the device id as query parameter.
     */
    private fun buildRequestSubscriptionsUrl(): String {
        val builder = CompassUriBuilder(UrlType.V3_MESSAGING_SUBSCRIPTIONS)
        builder.appendQueryParameter("device_id", PreferencesHelper.getDeviceId())
        return builder.toString()
    }

    private fun buildBlockUrl(): String {
        return CompassUriBuilder(UrlType.V3_MESSAGING_BLOCK).toString()
    }

    private fun buildCarbonCopyUrl(): String {
        return CompassUriBuilder(UrlType.V3_MESSAGING_CARBON_COPY).toString()
    }
}
