/*
 * A notification row in the event database. Its title, message, read state, updater and timestamps
 * are all kept as text columns.
 */
package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext

/**
 * A notification of the event (event database). Its table also holds the columns of
 * [EventNotification], which shares it.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "notifications")
open class Notification : SyncObject() {

    enum class NotificationState {
        UNREAD,
        READ
    }

    /**
     * All six columns are declared TEXT, so the timestamps are stored as strings.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("title", String::class.java)
        put("message", String::class.java)
        put("notification_state", String::class.java)
        put("updated_by", String::class.java)
        put("created_at", String::class.java)
        put("received_at", String::class.java)
    }

    /**
     * Stored as the enum name, and setting null clears it. An unknown stored name makes the getter
     * throw.
     */
    var notificationState: NotificationState?
        get() = getAsString("notification_state")?.let { NotificationState.valueOf(it) }
        set(value) = put("notification_state", value?.name)

    var updatedBy: String?
        get() = getAsString("updated_by")
        set(value) = put("updated_by", value)
}
