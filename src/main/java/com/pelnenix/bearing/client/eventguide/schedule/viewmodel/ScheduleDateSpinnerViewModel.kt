package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.ObservedViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.asSequence

/**
 * Lists the schedule spinner's values: the before-event label when rows start before the event's
 * days, each day (yyyy-MM-dd) that has rows in the table [spinnerUri] names (its last path
 * segment), then the after-event label when rows start after them. Days are in event or local time
 * as the event's TimeZoneQueryStrategy says at each load.
 */
class ScheduleDateSpinnerViewModel(
    private val event: Event,
    private val spinnerUri: Uri,
    observedUri: Uri?
) : ObservedViewModel<List<String>>(observedUri) {

    // A getter: ObservedViewModel reads it while constructing, before this class's fields are set.
    override val broadcastIntentFilter: IntentFilter
        get() = IntentFilter(ACTION_TIME_ZONE_DISPLAY_CHANGED)

    override fun loadData(): List<String> {
        contentChanged = false
        val context = ApplicationDelegate.getContext()
        val strategy = TimeZoneDisplay.getTimeZoneStrategy(event)
        // part is 0 before the event, 2 after it and 1 within it. Ordering by part, then day, puts
        // the before label first, the days ascending, and the after label last.
        val sql = "SELECT CASE WHEN ${strategy.beforeEventExpression} THEN 0" +
                " WHEN ${strategy.afterEventExpression} THEN 2 ELSE 1 END AS part," +
                " ${strategy.dateComparisonExpression} AS day" +
                " FROM ${strategy.getTableOrSubquery(spinnerUri.lastPathSegment!!)}" +
                " GROUP BY part, day ORDER BY part, day"
        return StorageManager.getInstance().databaseQueryHelper
            .getDatabase(DBContext.DBContextType.EVENT)
            .rawQuery(sql, null).use { cursor ->
                cursor.asSequence().mapNotNull {
                    // Each day outside the event is its own row but maps to the same label.
                    // distinct() keeps one entry, so two days before the event still give one
                    // before-event label.
                    when (it.getInt(0)) {
                        0 -> context.getString(R.string.schedule_schedule_before_event)
                        2 -> context.getString(R.string.schedule_schedule_after_event)
                        else -> it.getString(1)
                    }
                }.distinct().toList()
            }
    }

    /**
     * A content change reloads only while enableReloadWhenContentChanged is set. The broadcast
     * below always reloads.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        if (enableReloadWhenContentChanged) {
            reload()
        }
    }

    // The time zone display type changed: the days are read again through the new strategy.
    override fun onBroadcastReceived(context: Context?, intent: Intent?) {
        reload()
    }

    companion object {
        /** Local broadcast telling the spinner that the event's time zone display type changed. */
        const val ACTION_TIME_ZONE_DISPLAY_CHANGED = "com.pelnenix.schedule.timeZoneDisplayChanged"
    }
}
