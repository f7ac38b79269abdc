/*
 * Shows a one-item debug list whose click downloads the database of the currently selected event
 * again. The click starts work on the IO dispatcher, which calls redownloadSelectedEvent. That
 * function collects the event-details download request flow and hands each emitted request to the
 * synchronization client.
 */
package com.pelnenix.bearing.client.debug.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient
import com.pelnenix.bearing.client.eventguide.sync.downsync.EventDetails
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

suspend private fun redownloadSelectedEvent() {
    // catch only sees failures from the upstream fetch flow, so an error thrown by
    // forceRedownloadDatabase inside collect escapes to the caller's try. A Throwable that is not
    // an Exception is logged with a null cause.
    EventDetails.fetchDownloadRequest(Event.getSelectedEventOid())
        .catch { CCLogger.error("DiagnosticFragment", "onListItemClick", "Error feching event details", it as? Exception) }
        .collect { SynchronizationClient.getInstance().forceRedownloadDatabase(it) }
}

/**
 * Debug tools as a list; its one item downloads the selected event's database again.
 */
class DiagnosticFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = listOf(getString(R.string.diagnostic_redownload_event))
        return ListView(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items)
            // Every row position triggers the same action, since the list has only one item.
            setOnItemClickListener { _, _, _, _ -> onListItemClick() }
        }
    }

    private fun onListItemClick() {
        work("redownloadSelectedEvent", Dispatchers.IO) {
            try {
                redownloadSelectedEvent()
            } catch (e: Exception) {
                // No selected event, or a bad one: logged, and the screen stays as it is.
                CCLogger.error("DiagnosticFragment", "onListItemClick", "Redownload failed", e)
            }
        }
    }
}
