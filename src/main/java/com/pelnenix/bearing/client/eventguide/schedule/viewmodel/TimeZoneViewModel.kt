/*
 * Maps a schedule selection string to a noon-anchored Date and exposes time-zone display data for
 * an Event. Setting selectedDateValue calls updateSelectedDate, which writes selectedDate.
 * Replacing event while a value is held does the same. timeZoneHeaderText then reads selectedDate
 * to pick the event zone's daylight or standard long name. Both the header text and the selection
 * mapping read strings from the ApplicationDelegate context, so that context must be available
 * before either runs.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.SyncDateHelper
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.util.setHourOfDay
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Use this view model to get timezone data for the selected schedule
 */
@Keep
internal open class TimeZoneViewModel(
    event: Event,
) : ViewModel() {

    var event: Event = event
        set(value) {
            field = value
            // Recompute the selected date against the new event
            selectedDateValue?.let { updateSelectedDate(it) }
        }

    var selectedDateValue: String? = null
        set(value) {
            field = value
            // Setting null does not clear anything: selectedDate keeps whatever was last computed.
            if (value != null) {
                updateSelectedDate(value)
            }
        }

    /**
     * Within this class only updateSelectedDate writes it. It holds noon of the chosen day, or
     * null when a date string fails to parse.
     */
    open var selectedDate: Date? = null

    val preferredTimeZone: TimeZone
        get() {
            val timeZone = with(TimeZoneDisplay) { event.getPreferredTimeZone() }
            // When the event gives no preferred zone, the device default zone is used.
            return timeZone ?: TimeZone.getDefault()
        }

    val isTimeZoneAdjustmentEnabled: Boolean
        get() = with(TimeZoneDisplay) { event.isTimeZoneDisplayEnabled }

    fun shouldDisplayHeader(): Boolean =
        event.featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE)

    open val timeZoneHeaderText: String?
        get() {
            val context = ApplicationDelegate.getContext()
            return if (TimeZoneDisplay.getTimeZoneDisplayType(event.oid) == TimeZoneDisplay.DisplayType.LOCAL) {
                // Local lookups always show "your" local time.
                context.getString(R.string.schedule_time_zone_local_label_title)
            } else {
                // This is null until a date is selected, because the zone name depends on that
                // date.
                getEventTimeZoneHeaderText(context, selectedDate)
            }
        }

    fun getEventTimeZoneHeaderText(context: Context, selectedDate: Date?): String? {
        val eventTimeZone = event.timeZone()
        val timeZoneName = selectedDate?.let {
            // The daylight flag is taken at the selected date, so a summer date in a zone with
            // daylight saving yields its daylight-time long name, while a winter date yields the
            // standard one.
            eventTimeZone.getDisplayName(
                eventTimeZone.inDaylightTime(it),
                TimeZone.LONG
            )
        }
        return timeZoneName?.let { context.getString(R.string.schedule_time_zone_label_title, it) }
    }

    //region private methods
    private fun updateSelectedDate(value: String) {
        val context = ApplicationDelegate.getContext()
        val date = when {
            // For the "before event" entry, the result is the day before the event start at hour
            // 12, for example a start on the 10th gives the 9th at noon.
            value == context.getString(R.string.schedule_schedule_before_event) -> {
                val calendar = event.startCalendar
                calendar.add(Calendar.DATE, -1)
                calendar.setHourOfDay(12)
                calendar.time
            }
            value == context.getString(R.string.schedule_schedule_after_event) -> {
                val calendar = event.endCalendar
                // We want to make sure that the date is one day after the event end date
                calendar.add(Calendar.DATE, 1)
                calendar.setHourOfDay(12)
                calendar.time
            }
            else -> {
                // Parse in the preferred time zone, then set noon in that same zone
                val dateFromValue = SyncDateHelper.parseDateOnlyString(value, preferredTimeZone)
                // If the string does not parse, this yields null, so selectedDate becomes null.
                dateFromValue?.let {
                    // Hour 12 is applied in the preferred zone, not the device zone, so the result
                    // is noon where the event is shown.
                    val rightTime = Calendar.getInstance(preferredTimeZone)
                    rightTime.time = dateFromValue
                    rightTime.setHourOfDay(12)
                    rightTime.time
                }
            }
        }
        selectedDate = date
    }
    //endregion
}
