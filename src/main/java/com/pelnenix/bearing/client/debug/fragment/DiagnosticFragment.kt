package com.pelnenix.bearing.client.debug.fragment

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient
import com.pelnenix.bearing.client.eventguide.sync.downsync.EventDetails
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.CCLogger
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

suspend private fun redownloadSelectedEvent() {
    // Errors from fetching or from the forced redownload are logged and swallowed, so the caller
    // never sees a failure.
    EventDetails.fetchDownloadRequest(Event.getSelectedEventOid())
        .catch { CCLogger.error("DiagnosticFragment", "onListItemClick", "Error feching event details", it as? Exception) }
        .collect { SynchronizationClient.getInstance().forceRedownloadDatabase(it) }
}
