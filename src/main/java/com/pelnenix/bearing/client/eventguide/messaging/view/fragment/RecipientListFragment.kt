/*
 * Shows the recipients of a message as a list. onStart reads the "attendee_list" id array from the
 * arguments and lets RecipientListViewModel build list items off the main flow. It then installs
 * an adapter on the main dispatcher, sets the title and reports a page view. onResume shows the up
 * button.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.fragment

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.messaging.view.adapter.RecipientListRecyclerAdapter
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.RecipientListViewModel
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecipientListFragment: RecyclerFragment() {
    protected override val contentId: Int
        get() = R.layout.recipient_list_layout
    override fun onStart() {
        super.onStart()

        // Scoped to this fragment, so repeated onStart calls get the same view model while the
        // fragment lives.
        val viewModel = ViewModelProvider(this)[RecipientListViewModel::class.java]
        val attendees = arguments?.getStringArray("attendee_list")?.toList()
        // Without the argument nothing loads and the list stays empty, but the title and page view
        // still happen.
        attendees?.let { data ->
            viewModel.viewModelScope.launch {
                val items = viewModel.loadAttendeeListItems(data)
                // Views may only be touched on the UI thread, so the adapter is set after
                // switching to the imported Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    recyclerView.adapter = RecipientListRecyclerAdapter(items)
                    // onStart runs again after each stop: a new adapter is set on every return to
                    // the screen, the divider decoration only once.
                    if (recyclerView.itemDecorationCount == 0) {
                        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
                    }
                }
            }
        }

        activity?.title = getString(R.string.messaging_recipient_details)
        // Reported on every onStart, with the fragment arguments and the screen title as the view
        // title.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, arguments,
                TrackedParameterMap().apply {
                    put(TrackedParameterType.VIEW_TITLE, getString(R.string.messaging_recipient_details))
                })
    }

    override fun onResume() {
        super.onResume()
        (activity as? BaseDrawerOrBottomNavActivity)?.showUpButton()
    }
}
