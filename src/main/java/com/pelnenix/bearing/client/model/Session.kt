package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext

/**
 * A session of the event's schedule (event database); start_datetime and end_datetime are in event
 * time.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "sessions")
class Session : SyncObject() {

    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("name", String::class.java)
        put("start_datetime", String::class.java)
        put("end_datetime", String::class.java)
        put("capacity_type", String::class.java)
        put("session_state", String::class.java)
        put("session_external_source", String::class.java)
    }

    companion object {
        /** No capacity to show. */
        const val CAPACITY_STATUS_NONE = 0
        const val CAPACITY_STATUS_AVAILABLE = 1
        const val CAPACITY_STATUS_FULL = 2
        const val CAPACITY_STATUS_REGISTERED = 3
        const val CAPACITY_STATUS_PENDING = 4

        const val SESSION_STATE_FULL = "full"

        /**
         * None when the session has no capacity type, or its capacity comes from an external source
         * while that integration is off; for a signed-in user, pending while a reservation is
         * pending, then registered when scheduled; otherwise full when the session state is "full",
         * else available.
         */
        @JvmStatic
        fun getCapacityStatus(
            isScheduled: Boolean,
            capacityType: String?,
            sessionState: String?,
            isReservationPending: Boolean,
            isSessionCapacityIntegrationEnabled: Boolean,
            sessionExternalSource: String?,
            user: User
        ): Int = when {
            // Checks run in order and the first match wins.
            capacityType.isNullOrEmpty() -> CAPACITY_STATUS_NONE
            !sessionExternalSource.isNullOrEmpty() && !isSessionCapacityIntegrationEnabled -> CAPACITY_STATUS_NONE
            // A pending reservation beats registered. A signed-in user on a scheduled, full
            // session gets registered, not full.
            user.isSignedIn && isReservationPending -> CAPACITY_STATUS_PENDING
            user.isSignedIn && isScheduled -> CAPACITY_STATUS_REGISTERED
            // Case is ignored, so "FULL" counts; a null state is never full.
            SESSION_STATE_FULL.equals(sessionState, ignoreCase = true) -> CAPACITY_STATUS_FULL
            else -> CAPACITY_STATUS_AVAILABLE
        }
    }
}
