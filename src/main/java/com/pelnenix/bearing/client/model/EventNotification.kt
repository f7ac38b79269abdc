package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/**
 * A notification sent for the event; created_at and received_at are UTC timestamps
 * (DateUtility.REST_DATETIME_PATTERN).
 */
@DatabaseTable(tableName = "notifications")
class EventNotification : Notification() {

    /**
     * Null when created_at is missing or does not match the pattern.
     */
    val createdAt: Date? get() = SyncDateHelper.parseDateTimeString(getAsString("created_at"))

    /**
     * A notification whose receipt time was not given counts as received when it was created.
     */
    override fun saveWithUpdatedAt(updatedAt: Date): Long {
        // Filled in just before the save. If created_at is also null, received_at stays null.
        if (getAsString("received_at") == null) {
            put("received_at", getAsString("created_at"))
        }
        return super.saveWithUpdatedAt(updatedAt)
    }
}
