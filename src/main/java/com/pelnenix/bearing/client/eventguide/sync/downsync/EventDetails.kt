package com.pelnenix.bearing.client.eventguide.sync.downsync

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.asFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object EventDetails {

    /**
     * This method returns a Flow that represents an HttpClient request.
     * The HttpClient request fetches the EventDetails object for a given eventOid.
     * Note that this method does not execute the actual network call, as Flows represent
     * cold streams. It simply sets up the event stream to emit an EventDownloadRequest object
     * when the flow's collect{ } function is triggered, as is standard for any Kotlin Flow.
     *
     * @param [eventOid]
     * @return [Flow<EventDownloadRequest>]
     */
    fun fetchDownloadRequest(eventOid: String): Flow<EventDownloadRequest> {
        // The oid is appended as an already-encoded path segment, so an empty oid would address
        // the bare details endpoint.
        require(eventOid.isNotEmpty()) { "eventOid must be non-empty" }
        val uri = CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_DETAILS_V2).apply {
            appendEncodedPath(eventOid)
        }.toString()

        // Nothing is sent until the flow is collected, and each collection sends a new request.
        return CompassHttpClient.getInstance().get(uri, null, null)
            .asFlow()
            .map { responseObject ->
                val json = responseObject.getJSONObject("event")
                val event = Event.fromJSON(json)
                EventDownloadRequest.Builder(event.oid).apply {
                    packageEncryptionKey(event.packageEncryptionKey)
                    databaseUrl(event.databaseUrl)
                    taskType(4)
                    // The raw JSON is passed along together with the parsed fields, so consumers
                    // can read keys that Event does not model.
                    eventJSON(json)
                }.build()
            }
    }
}
