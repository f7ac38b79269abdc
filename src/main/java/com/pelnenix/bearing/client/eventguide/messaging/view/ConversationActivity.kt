/*
 * Shows one messaging channel: its title, its participants' names and its blocked state, all read
 * from the launching intent's extras. buildIntent copies a channel bundle into the intent, and
 * onCreate reads "messaging_channel", "messaging_users", "messaging_blocked" and
 * "messaging_blocking" from it. Participant ids are looked up as attendee messaging ids to get
 * display names. A tap on the participant line opens a recipient list screen with the same ids.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.RecipientListFragment
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity

/**
 * The conversation screen: the channel's participants and its blocked state, from the extras
 * MessagingHelper builds for the channel.
 */
class ConversationActivity : FragmentActivity() {

    companion object {
        /**
         * The bundle's keys become the activity's extras, so the caller must supply the keys that
         * onCreate reads.
         */
        @JvmStatic
        fun buildIntent(context: Context, channelBundle: Bundle): Intent =
                Intent(context, ConversationActivity::class.java).putExtras(channelBundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conversation_layout)
        // With no extras an empty bundle is used, so each lookup below falls back to its default:
        // no users and neither flag set.
        val extras = intent.extras ?: Bundle()
        title = extras.getString("messaging_channel")

        // Participants are shown by attendee name where the messaging id is known; hidden profiles by their label.
        val userOids = extras.getStringArray("messaging_users")?.toList() ?: emptyList()
        // One IN query fetches the attendees whose messaging id is among the ids. An attendee
        // without a name maps to the hidden-profile label. When two attendees share an id, the one
        // read last wins.
        val names = SyncObject.findByCriteria(Attendee::class.java, "messaging_id", userOids)
                .associate { it.messagingId to it.fullNameWithSuffix().ifEmpty { getString(R.string.attendee_detail_hidden_profile_name) } }
        ActivityCompat.requireViewById<TextView>(this, R.id.conversation_participants).apply {
            // Ids with no matching attendee show as the raw id. For example, ids [a, b] with only
            // a known give "<a's name>, b".
            text = userOids.joinToString(", ") { names[it] ?: it }
            // A tap opens the recipient details list.
            setOnClickListener {
                // All ids are passed in display order, including those with no attendee.
                val args = Bundle().apply { putStringArray("attendee_list", userOids.toTypedArray()) }
                startActivity(BaseDrawerOrBottomNavActivity.buildIntent(context, RecipientListFragment::class.java, args))
            }
        }

        // Each flag that is set adds its label, so both set give two lines. With neither set the
        // list is empty and the view is hidden.
        val state = listOfNotNull(
                getString(R.string.messaging_conversation_blocked).takeIf { extras.getBoolean("messaging_blocked") },
                getString(R.string.messaging_conversation_blocking).takeIf { extras.getBoolean("messaging_blocking") })
        ActivityCompat.requireViewById<TextView>(this, R.id.conversation_blocked_state).apply {
            text = state.joinToString("\n")
            visibility = if (state.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
