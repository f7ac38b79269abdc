/*
 * Returns a new PublicanMessagingAPI, typed as MessagingAPI, on each call.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

object MessagingApiFactory {
    @JvmStatic
    fun createMessagingAPI(): MessagingAPI = PublicanMessagingAPI()
}
