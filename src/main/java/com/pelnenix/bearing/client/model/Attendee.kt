/*
 * An attendee row in the event database. Its name parts, messaging id and image URL are read as
 * text from the stored columns.
 */
package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext

@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "attendees")
class Attendee : SyncObject() {

    /**
     * These columns follow oid and updated_at when the attendees table is created.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("first_name", String::class.java)
        put("last_name", String::class.java)
        put("suffix", String::class.java)
        put("messaging_id", String::class.java)
        put("image_url", String::class.java)
    }

    val firstName: String?
        get() = getAsString("first_name")

    val lastName: String?
        get() = getAsString("last_name")

    val suffix: String?
        get() = getAsString("suffix")

    val messagingId: String?
        get() = getAsString("messaging_id")

    val imageUrl: String?
        get() = getAsString("image_url")

    /**
     * "First Last Suffix" from the parts that are set; "" when the attendee has no name (a suffix
     * alone is no name).
     */
    fun fullNameWithSuffix(): String {
        // Missing or blank parts are dropped. For example, first "Jo" with a blank last name gives
        // "Jo".
        val name = listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
        // The suffix is added after a non-empty name, so "Jo" with suffix "Jr." gives "Jo Jr.".
        return if (name.isEmpty() || suffix.isNullOrBlank()) name else "$name $suffix"
    }
}
