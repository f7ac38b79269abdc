/*
 * A recipient picker screen that adds a "Next" item to the options menu, enables it only while at
 * least one attendee is selected, and starts a message to the selected attendees when it is
 * tapped. The menu text view is built once per menu creation and kept in a field, so later
 * selection changes can restyle it. Each add or remove of an attendee goes through the parent
 * class and then rechecks the button state. Destroying the view cancels the message action this
 * fragment owns.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.messaging.SendMessageAction
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler

import kotlinx.coroutines.ExperimentalCoroutinesApi

class MessageRecepientPickerFragment : AttendeePickerFragment() {
    val sendMessage = SendMessageAction()
    private var nextMenuActionView: TextView? = null

    @ExperimentalCoroutinesApi
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.CATEGORY_CONTAINER, R.id.action_next, 0, R.string.universal_next).also {
            // The action view must be built before setNextButtonEnabled runs, because that method
            // only touches the view through a safe call and does nothing while the field is null.
            nextMenuActionView = buildNextMenuActionView()
            setNextButtonEnabled()
            nextMenuActionView?.text = getString(R.string.universal_next)
            it?.actionView = nextMenuActionView
            it?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun setupResources() {
        activity?.title = getString(R.string.my_messages_new_message_title)
        defaultEmptyStateText = getString(R.string.messaging_select_recipients_help)
        showEmptyStatePage(EMPTY_STATE_DEFAULT)
        binding?.searchIcon?.visibility = View.GONE
        binding?.searchText?.visibility = View.VISIBLE
    }

    /**
     * Returns null when the fragment has no activity or is not added, so the menu item then gets
     * no custom action view. A tap spreads the selected attendees' messaging ids into the varargs
     * of startMessage.
     */
    fun buildNextMenuActionView(): TextView? {
        return if (activity == null || !isAdded) {
            null
        } else ActionBarMenuItemStyler.getStyledTextActionView(activity,
                resources.getColor(R.color.cc_medium_grey),
                android.R.color.transparent,
                android.R.color.transparent
        ) { view ->
            sendMessage.startMessage(activity, *viewModel.attendeeMessagingIds.toTypedArray())
        }
    }

    fun setNextButtonEnabled() {
        // For example, zero selected attendees gives a disabled grey button, and one or more gives
        // an enabled button in the nav bar text color.
        if (viewModel.selectedAttendees.size >= 1) {
            nextMenuActionView?.apply { isEnabled = true }
            nextMenuActionView?.setTextColor(resources.getColor(R.color.nav_bar_text))
        } else {
            nextMenuActionView?.apply { isEnabled = false }
            nextMenuActionView?.setTextColor(resources.getColor(R.color.cc_medium_grey))
        }
    }

    override fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        super.addAttendeeToView(attendee, isRemovable)
        setNextButtonEnabled()
    }

    override fun removeAttendeeFromView(view: View) {
        super.removeAttendeeFromView(view)
        setNextButtonEnabled()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        sendMessage.cancel()
    }
}
