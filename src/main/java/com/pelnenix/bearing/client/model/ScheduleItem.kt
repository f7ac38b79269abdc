package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext

/**
 * An item of the user's schedule (event database).
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "schedule_items")
class ScheduleItem : SyncObject() {

    /**
     * Statuses of a registration the server has not confirmed yet (the names are the stored text).
     */
    @Suppress("EnumEntryName")
    enum class RegistrationStatus {
        /**
         * Renaming a constant stops it matching rows already stored under the old name.
         */
        pending_registration,
        pending_unregistration
    }
}
