/*
 * Declares the app's calls to the messaging service; MessagingApiFactory supplies the
 * implementation in use.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api

/**
 * The calls the app makes to the messaging service.
 */
interface MessagingAPI {
    fun getSubscriptions(): MessagingSubscriptions?

    fun requestChannel(userOids: List<String>): MessagingChannel?

    fun block(channelOid: String, userOid: String, on: Boolean): Boolean

    /**
     * The parameters follow the fields of Message.
     */
    fun carbonCopy(text: String, senderOid: String, senderName: String,
                   receiverOid: String, receiverName: String, sendDate: String): Boolean
}
