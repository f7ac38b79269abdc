/*
 * Listens to PubNub subscriptions. Each message payload is turned into a Message through
 * JsonUtil.toMessage and passed to the lambda. The other callbacks are empty overrides of
 * SubscribeCallback, so their events, including connection status, go unreported. The class is
 * open, so a subclass may handle any of them.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback

import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult

/**
 * Hands each chat message received on a subscribed channel to [onMessage] (on PubNub's thread);
 * other events are ignored.
 */
open class SubPnCallback(private val onMessage: (Message) -> Unit) : SubscribeCallback() {

    override fun message(pubnub: PubNub, message: PNMessageResult) {
        // Runs on the thread PubNub calls from, so onMessage must switch threads before touching
        // views. Payload keys must match Message's field names for Gson to fill them.
        onMessage(JsonUtil.toMessage(message.message))
    }

    /**
     * Connection and error status is dropped, so a subscription that fails shows no sign here.
     */
    override fun status(pubnub: PubNub, status: PNStatus) {}

    override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {}

    override fun signal(pubnub: PubNub, signal: PNSignalResult) {}

    override fun user(pubnub: PubNub, user: PNUserResult) {}

    override fun space(pubnub: PubNub, space: PNSpaceResult) {}

    override fun membership(pubnub: PubNub, membership: PNMembershipResult) {}

    override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) {}
}
