package com.pelnenix.bearing.client.eventguide.messaging.api

/**
 * The PubNub keys. `origin` (host:port) points the client at another PubNub server, over plain
 * HTTP; null keeps PubNub's own.
 */
class MessagingCredentials(val publishKey: String,
                           val subscribeKey: String,
                           val authKey: String?,
                           val origin: String? = defaultOrigin) {
    companion object {
        /** The origin setting, from the system property "bearing.pubnub.origin" unless set. */
        @JvmStatic
        var defaultOrigin: String? = System.getProperty("bearing.pubnub.origin")
    }
}
