/*
 * Finds or fetches a messaging channel for a list of recipient ids, opens the attendee picker for
 * messaging and checks the cached channels for an existing one-to-one conversation. processChannel
 * runs on the IO dispatcher. With no network it looks in the channels that MessagingSubscriptions
 * has cached, and online it asks the messaging API for a channel. setupChannelBundle turns a found
 * channel into the Bundle it returns. hasExchangedMessages reads the same cached channels and
 * never uses the network.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingApiFactory
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.net.NetworkAvailabilityCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MessagingHelper {
    /**
     * Only the first recipient id goes to isBlockedBy for "messaging_blocked", while
     * "messaging_blocking" checks the current user's oid. For ["a","b"], both ids are stored under
     * "messaging_users" but only "a" is checked.
     */
    private fun setupChannelBundle(channel: MessagingChannel, messageReceiverOids: List<String>?): Bundle {
        val channelBundle = Bundle()
        channelBundle.putString("messaging_channel", channel.name)
        channelBundle.putStringArray("messaging_users", messageReceiverOids!!.toTypedArray())
        channelBundle.putBoolean("messaging_blocked", channel.isBlockedBy(messageReceiverOids[0]))
        channelBundle.putBoolean("messaging_blocking", channel.isBlockedBy(User.getInstance().oid))
        return channelBundle
    }

    @JvmStatic
    suspend fun processChannel(messageReceiverOids: List<String>?) = withContext(Dispatchers.IO) {
        // filterNotNull drops null entries that Java callers may pass despite the String type,
        // keeping the order.
        val trimmedOids = messageReceiverOids?.filterNotNull()
        val channel: MessagingChannel? = when {
            // Offline: use the only cached channel that contains the recipient
            !NetworkAvailabilityCheck.isNetworkAvailable() -> {
                val subscriptions = MessagingSubscriptions().readChannels()
                // singleOrNull gives null both when no cached channel matches and when two or more
                // do.
                subscriptions.values.filter { channel -> (channel.users.any { it.oid == messageReceiverOids!!.first() }) }.singleOrNull()
            }
            // A null or empty list returns null without a network request.
            trimmedOids.isNullOrEmpty() -> null
            else -> {
                // The requested channel holds only the first recipient and the current user. Any
                // further ids appear only in the bundle.
                MessagingApiFactory.createMessagingAPI().requestChannel(arrayListOf(trimmedOids.first(), User.getInstance().oid))
            }
        }
        // Returns the bundle for a found channel, otherwise null.
        channel?.let {
            setupChannelBundle(it, trimmedOids)
        }
    }

    @JvmStatic
    fun openGroupMessagePicker(activity: Activity, vararg messageReceiverOids: String) {
        // Only the first id is used, matched against the attendee's "messaging_id" field. No match
        // or no ids leaves the preselection empty.
        val attendee: Attendee? = if (messageReceiverOids.isNotEmpty()) SyncObject.findFirstByField(Attendee::class.java, "messaging_id", messageReceiverOids.first()) else null
        val attendeeList = attendee?.run { arrayListOf(this) } ?: arrayListOf()
        val applicationContext: Context = ApplicationDelegate.getContext()
        activity.startActivity(AttendeePickerActivity.buildAttendeePickerIntent(applicationContext, AttendeePickerViewModel.Type.MESSAGE, arrayOf<Attendee>(), attendeeList))
        // overridePendingTransition must follow startActivity so that the animation applies to
        // that launch.
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    @JvmStatic
    fun hasExchangedMessages(messageReceiverOid: String): Boolean {
        val subscriptions = MessagingSubscriptions().readChannels()
        // Counts only two-member channels containing the id. A group channel with the same
        // recipient returns false.
        return subscriptions.values.any { channel ->
            channel.users.any { it.oid == messageReceiverOid } && channel.users.size == 2
        }
    }
}
