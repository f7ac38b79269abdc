/*
 * Manages one PubNub client built from the messaging credentials, plus the single listener
 * registered on it. Call initSubsAndListener first to subscribe to the starting channels and
 * attach the listener. newSubscription, unsubscribe, publishMessage and getHistory then work on
 * the same client. stopPubnub removes the listener, drops all subscriptions and destroys the
 * client, so the instance should not be used afterwards.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback
import com.pelnenix.bearing.client.eventguide.messaging.model.Message
import com.pelnenix.bearing.client.eventguide.messaging.util.JsonUtil
import com.pelnenix.util.CCLogger
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.history.PNHistoryResult

class PubnubManager(private val credentials: MessagingCredentials) {

    private val TAG = PubnubManager::class.java.simpleName

    private val pubnub: PubNub
    /**
     * Holds the listener so that stopPubnub can detach it. A second call to initSubsAndListener
     * replaces this reference, but only the newest listener is removed.
     */
    private var listener: SubPnCallback? = null

    init {
        val publishKey = credentials.publishKey
        val subscribeKey = credentials.subscribeKey
        val authKey = credentials.authKey
        val pnConfiguration = PNConfiguration()
        pnConfiguration.subscribeKey = subscribeKey
        pnConfiguration.publishKey = publishKey
        pnConfiguration.authKey = authKey
        // When the credentials give an origin, the client connects to that host with secure
        // connections turned off. Otherwise the client uses its default origin and security
        // settings.
        credentials.origin?.let {
            pnConfiguration.origin = it
            pnConfiguration.isSecure = false
        }
        pubnub = PubNub(pnConfiguration)
    }

    fun stopPubnub() {
        listener?.let {
            pubnub.removeListener(it)
        }
        pubnub.unsubscribeAll()
        pubnub.destroy()
    }

    fun reconnect() {
        pubnub.reconnect()
    }

    fun initSubsAndListener(channelsToSubscribe: List<String>, listener: SubPnCallback) {
        pubnub.subscribe()
                .channels(channelsToSubscribe)
                .execute()
        pubnub.addListener(listener)
        this.listener = listener
    }

    fun newSubscription(channel: String) {
        // Skips channels the client already lists as subscribed, so repeated calls do not send
        // duplicate subscribe requests.
        if (!pubnub.subscribedChannels.contains(channel)) {
            pubnub.subscribe()
                    .channels(mutableListOf(channel))
                    .execute()
        }
    }

    fun unsubscribe(channel: String) {
        pubnub.unsubscribe()
                .channels(mutableListOf(channel))
                .execute()
    }

    /**
     * Sends asynchronously and returns at once. A failure is only logged in the callback, so
     * callers get no result.
     */
    fun publishMessage(message: Message) {
        pubnub.publish()
                .message(JsonUtil.toMap(message))
                .channel(message.channel)
                .async(object : PNCallback<PNPublishResult>() {
                    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                        if (status.isError) {
                            CCLogger.error(TAG, "onResponse","Unable to send message = $message to remote client; status = $status")
                        }
                    }
                })
    }

    fun getHistory(channel: String,
                   count: Int?,
                   reverse: Boolean,
                   startTime: Long,
                   callback: PNCallback<PNHistoryResult>) {
        val pnHistory = pubnub.history()

        // A negative startTime means no start bound is set. A null count is passed through
        // unchanged.
        if (startTime >= 0) {
            pnHistory.start(startTime)
        }

        pnHistory.channel(channel)
                .count(count)
                .reverse(reverse)
                .async(callback)
    }
}
