package com.pelnenix.bearing.client.eventguide.messaging

import android.app.Activity

import com.pelnenix.bearing.client.eventguide.messaging.util.MessagingHelper
import com.pelnenix.bearing.client.eventguide.messaging.view.ConversationActivity
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

import kotlinx.coroutines.Job

/**
 * Finds the channel for the given recipients and opens its conversation screen. One start runs at
 * a time; [cancel] drops the one in progress.
 */
class SendMessageAction {

    companion object {
        private const val TAG = "SendMessageAction"
    }

    private var job: Job? = null

    fun startMessage(activity: Activity?, vararg messageReceiverOids: String) {
        // Only the latest start goes on; an earlier one is cancelled.
        job?.cancel()
        job = work("startMessage", Dispatchers.Main) {
            val channelBundle = MessagingHelper.processChannel(messageReceiverOids.toList())
            if (channelBundle == null) {
                CCLogger.warn(TAG, "startMessage", "No channel for ${messageReceiverOids.toList()}")
            } else if (activity != null) {
                activity.startActivity(ConversationActivity.buildIntent(activity, channelBundle))
            }
        }
    }

    fun cancel() {
        job?.cancel()
    }
}
