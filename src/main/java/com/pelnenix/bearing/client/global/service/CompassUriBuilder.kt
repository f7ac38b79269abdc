package com.pelnenix.bearing.client.global.service

import android.net.Uri

/**
 * Builds a URL on the server at [serverUrl] for one of the server's calls.
 */
class CompassUriBuilder(urlType: UrlType) {

    private val builder: Uri.Builder = Uri.parse(serverUrl).buildUpon().appendEncodedPath(urlType.path)

    fun appendQueryParameter(key: String, value: String?): CompassUriBuilder = apply {
        // Uri.Builder encodes both key and value.
        builder.appendQueryParameter(key, value)
    }

    fun appendEncodedPath(path: String): CompassUriBuilder = apply {
        // Appended as given: the caller must encode the path.
        builder.appendEncodedPath(path)
    }

    fun build(): Uri = builder.build()

    /**
     * Builds a new Uri on each call.
     */
    override fun toString() = build().toString()

    enum class UrlType(val path: String) {
        /** GET, then the event oid: `{"event": {...}}`. */
        EVENT_DETAILS_V2("v2/events"),
        V3_MESSAGING_CHANNELS("v3/messaging/channels"),
        V3_MESSAGING_SUBSCRIPTIONS("v3/messaging/subscriptions"),
        V3_MESSAGING_BLOCK("v3/messaging/block"),
        V3_MESSAGING_CARBON_COPY("v3/messaging/carbon_copy"),
        /** GET with `event_oid`, `since` (and `apid`, `type`, `ident`): a JSON array of notifications. */
        EVENT_NOTIFICATIONS("v1/notifications"),
        /** POST, then the event oid, body `{"ident": ...}`. */
        ATTENDEE_VISIBILITY("v1/attendees/visible"),
    }

    companion object {
        /** The server's base address: system property "bearing.server.url", else localhost:8080. */
        @JvmStatic
        var serverUrl: String = System.getProperty("bearing.server.url") ?: "http://localhost:8080"
    }
}
