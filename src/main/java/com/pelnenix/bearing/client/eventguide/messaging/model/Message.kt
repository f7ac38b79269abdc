package com.pelnenix.bearing.client.eventguide.messaging.model

/**
 * A chat message as it travels through PubNub.
 */
data class Message(val channel: String,
                   val text: String,
                   val senderOid: String,
                   val senderName: String,
                   val sendDate: String)
