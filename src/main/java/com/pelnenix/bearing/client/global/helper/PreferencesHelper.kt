/*
 * Reads and writes the device id, the selected event oid and each event's time zone display type
 * in one private SharedPreferences file. Every access looks the file up again through the
 * application context.
 */
package com.pelnenix.bearing.client.global.helper

import android.content.Context
import android.content.SharedPreferences
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import java.util.UUID

/**
 * The app's own preferences (one SharedPreferences file).
 */
object PreferencesHelper {
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SELECTED_EVENT_OID = "selected_event_oid"
    /**
     * This is a prefix. The event oid is appended to give one key per event, e.g.
     * "time_zone_display_type_E1".
     */
    private const val KEY_TIME_ZONE_DISPLAY_TYPE = "time_zone_display_type_"

    private val preferences: SharedPreferences
        get() = ApplicationDelegate.getContext().getSharedPreferences("bearing_preferences", Context.MODE_PRIVATE)

    /**
     * Made on the first call and kept, so the device keeps one id.
     */
    @JvmStatic
    fun getDeviceId(): String =
        preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }

    @JvmStatic
    fun getSelectedEventOid(): String? = preferences.getString(KEY_SELECTED_EVENT_OID, null)

    @JvmStatic
    fun setSelectedEventOid(oid: String?) {
        // Putting null through the editor removes the key, so a later get returns null.
        preferences.edit().putString(KEY_SELECTED_EVENT_OID, oid).apply()
    }

    /**
     * Null until a display type has been set for the event.
     */
    @JvmStatic
    fun getEventTimeZoneDisplayType(eventOid: String): TimeZoneDisplay.DisplayType? =
        preferences.getString(KEY_TIME_ZONE_DISPLAY_TYPE + eventOid, null)?.let { TimeZoneDisplay.DisplayType.valueOf(it) }

    @JvmStatic
    fun setEventTimeZoneDisplayType(eventOid: String, displayType: TimeZoneDisplay.DisplayType) {
        // The enum name is stored and the getter turns it back with valueOf. Renaming a constant
        // would make valueOf throw for names already stored.
        preferences.edit().putString(KEY_TIME_ZONE_DISPLAY_TYPE + eventOid, displayType.name).apply()
    }
}
