/*
 * Decides for each event whether times show in the event's zone or the device's zone, and supplies
 * the matching query strategy, time zone and calendar. The choice is stored in preferences keyed
 * by event oid and falls back to EVENT when unset. Local time applies only when the event has the
 * adjustable time zone feature enabled.
 */
package com.pelnenix.bearing.client.model

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel
import com.pelnenix.bearing.client.global.helper.PreferencesHelper

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object TimeZoneDisplay {


    @JvmStatic
    fun getTimeZoneStrategy(event: Event): TimeZoneQueryStrategy {
        return if (event.useLocalTime)
            LocalTimeZoneQueryStrategy(event)
        else EventTimeZoneQueryStrategy(event)
    }

    @JvmStatic
    fun setTimeZoneDisplayType(eventOid: String, displayType: DisplayType) {
        PreferencesHelper.setEventTimeZoneDisplayType(eventOid, displayType)
        // The broadcast is sent after saving, so receivers that read the preference get the new
        // value.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
            .sendBroadcast(Intent(ScheduleDateSpinnerViewModel.ACTION_TIME_ZONE_DISPLAY_CHANGED))
    }

    @JvmStatic
    fun hasTimeZoneDisplayTypeBeenSet(eventOid: String): Boolean {
        // Tells an explicit choice apart from the EVENT fallback given by getTimeZoneDisplayType.
        return PreferencesHelper.getEventTimeZoneDisplayType(eventOid) != null
    }

    @JvmStatic
    fun getTimeZoneDisplayType(eventOid: String): DisplayType {
        return PreferencesHelper.getEventTimeZoneDisplayType(eventOid) ?: DisplayType.EVENT
    }

    enum class DisplayType {
        EVENT,
        LOCAL;

        fun getMetricsType(): String {
            // Lowercased enum name, so LOCAL gives "local".
            return toString().lowercase(Locale.getDefault())
        }
    }

    @JvmStatic
    val Event.useLocalTime
        get() = isTimeZoneDisplayEnabled && getTimeZoneDisplayType(oid) == DisplayType.LOCAL

    @JvmStatic
    val Event.isTimeZoneDisplayEnabled get() = featureEnabled(Event.Feature.ATTENDEE_ADJUSTABLE_TIMEZONE)

    @JvmStatic
    fun Event?.getPreferredTimeZone(): TimeZone? {
        return when {
            this == null -> null
            useLocalTime -> TimeZone.getDefault()
            else -> timeZone()
        }
    }

    @JvmStatic
    fun Calendar.applyTimeZoneOffset(event: Event): Calendar {
        return if (event.useLocalTime)
            // Copies the same instant into a device-zone calendar, so hour and date fields read as
            // local time.
            GregorianCalendar(TimeZone.getDefault()).apply {
                timeInMillis = this@applyTimeZoneOffset.timeInMillis
            }
        else this
    }
}
