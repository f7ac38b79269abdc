/*
 * Holds one schedule list row read from a database Cursor and works out whether the row is
 * scheduled or pending. buildScheduleListItemData walks the cursor, closes it afterwards and
 * converts each row with toScheduleListItemData. That function reads columns by name through
 * getStringOrNull and turns text columns into booleans and ints. A pending registration or
 * unregistration marks the row as processing a user action and as reservation-pending, and a
 * pending registration does not count as scheduled. getCapacityStatus hands these fields to
 * Session.getCapacityStatus.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.database.Cursor

import com.pelnenix.bearing.client.model.ScheduleItem
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.CCLogger
import com.pelnenix.util.asSequence
import com.pelnenix.util.getStringOrNull

import kotlin.jvm.JvmStatic

class ScheduleListItemData {
    var oid: String? = null
    var name: String? = null
    var location: String? = null
    var track: String? = null
    var trackColor: String? = null
    var description: String? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var assetUrl: String? = null
    var iconName: String? = null
    var scheduleItemOid: String? = null
    var registrationStatus: String? = null
    var activityOid: String? = null
    var myInvitationState: String? = null
    var isEditable: Boolean = false
    var isOrganizer: Boolean = false
    var isScheduled: Boolean = false
    var isProcessingUserAction: Boolean = false
    var numOfInviteesSent = 0
    var numOfNoneDeclinedSent = 0
    var sessionState: String? = null
    var capacityType: String? = null
    var sessionExternalSource: String? = null
    var isReservationPending = false
    var appointmentType : String? = null

    /**
     * The result depends on isScheduled and isReservationPending, so the pending adjustments made
     * in toScheduleListItemData must already be applied.
     */
    fun getCapacityStatus(isSessionCapacityIntegrationEnabled: Boolean, user: User): Int = Session.getCapacityStatus(
        isScheduled,
        capacityType,
        sessionState,
        isReservationPending,
        isSessionCapacityIntegrationEnabled,
        sessionExternalSource,
        user
    )

    companion object {
        private const val TAG = "ScheduleListItemData"

        // Reads the column as text and then applies coerceToBoolean, so a stored flag may be "1",
        // "t" or "true".
        private fun getBooleanFromString(cursor: Cursor, columnName: String): Boolean {
            return coerceToBoolean(getStringOrNull(cursor, columnName))
        }

        // A single character counts as true only if it is "1", "t" or "T", so "0" or "f" give
        // false. Null or empty gives false. Longer text goes through String.toBoolean, which is
        // true only for "true" in any letter case, so "yes" gives false.
        private fun coerceToBoolean(value: String?): Boolean {
            return if (value?.length == 1) {
                "1" == value || "t".equals(value, ignoreCase = true)
            } else if (value.isNullOrEmpty()) {
                false
            } else value.toBoolean()
        }

        // A missing or null value gives 0. Text that is not an integer, such as "3.5", is logged
        // as a warning and also gives 0.
        private fun getIntFromString(cursor: Cursor, columnName: String): Int {
            var parsedValue = 0
            try {
                parsedValue = getStringOrNull(cursor, columnName)?.toInt() ?: 0
            } catch (e: NumberFormatException) {
                CCLogger.warn(
                    TAG,
                    "ScheduleListItemViewModel",
                    "parseStringToInt",
                    e
                )
            }
            return parsedValue
        }

        fun Cursor.toScheduleListItemData(): ScheduleListItemData {
            val listItemData = ScheduleListItemData()
            listItemData.oid = getStringOrNull(this, "oid")
            listItemData.name = getStringOrNull(this, "name")
            listItemData.location = getStringOrNull(this, "location_name")
            listItemData.track = getStringOrNull(this, "track_name")
            listItemData.trackColor = getStringOrNull(this, "track_color")
            listItemData.description = getStringOrNull(this, "description")
            listItemData.startDateTime = getStringOrNull(this, "start_datetime")
            listItemData.endDateTime = getStringOrNull(this, "end_datetime")
            listItemData.assetUrl = getStringOrNull(this, "asset_url")
            listItemData.iconName = getStringOrNull(this, "icon_name")
            listItemData.scheduleItemOid = getStringOrNull(this, "schedule_item_oid")
            listItemData.registrationStatus = getStringOrNull(this, "registration_status")
            listItemData.activityOid = getStringOrNull(this, "activity_oid")
            listItemData.myInvitationState = getStringOrNull(this, "my_invitation_state")
            listItemData.isEditable = getBooleanFromString(this, "is_editable")
            listItemData.isOrganizer = getBooleanFromString(this, "my_invitation_is_organizer")
            listItemData.numOfInviteesSent = getIntFromString(this, "sent_invitees_count")
            listItemData.numOfNoneDeclinedSent = getIntFromString(this, "non_declined_sent_invitees_count")
            // Any non-empty schedule item oid marks the row as scheduled, and the registration
            // check below can reverse this for a pending registration.
            listItemData.isScheduled = listItemData.scheduleItemOid?.isNotEmpty() == true
            listItemData.sessionState = getStringOrNull(this, "session_state")
            listItemData.capacityType = getStringOrNull(this, "capacity_type")
            listItemData.sessionExternalSource = getStringOrNull(this, "session_external_source")
            listItemData.appointmentType = getStringOrNull(this, "appointment_type")

            // For example, pending_unregistration keeps isScheduled as derived above and sets both
            // pending flags. pending_registration also forces isScheduled to false. Any other
            // status changes nothing.
            listItemData.registrationStatus?.let { registrationStatus ->
                if (ScheduleItem.RegistrationStatus.pending_registration.name == registrationStatus || ScheduleItem.RegistrationStatus.pending_unregistration.name == registrationStatus) {
                    listItemData.isProcessingUserAction = true
                    listItemData.isReservationPending = true
                    if (registrationStatus == ScheduleItem.RegistrationStatus.pending_registration.name) {
                        listItemData.isScheduled = false
                    }
                }
            }
            return listItemData
        }

        @JvmStatic
        fun buildScheduleListItemData(cursor: Cursor?): List<ScheduleListItemData> = cursor?.use {
            it.asSequence().map { it.toScheduleListItemData() }.toList()
        }.orEmpty()
    }


}
