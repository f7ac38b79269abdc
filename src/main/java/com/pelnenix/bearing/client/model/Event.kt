package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * An event the app holds (app database). Its days are start_date..end_date (yyyy-MM-dd) in its
 * time_zone; features is a comma-separated list of [Feature] names.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
class Event : SyncObject() {

    /**
     * A feature is on only when its exact name appears in the features text, matched
     * case-sensitively after trimming. Renaming a constant turns it off for events already stored.
     */
    enum class Feature {
        ATTENDEE_ADJUSTABLE_TIMEZONE,
        GROUP_MESSAGING
    }

    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("name", String::class.java)
        put("package_encryption_key", String::class.java)
        put("database_url", String::class.java)
        put("start_date", String::class.java)
        put("end_date", String::class.java)
        put("time_zone", String::class.java)
        put("features", String::class.java)
    }

    val packageEncryptionKey: String? get() = getAsString("package_encryption_key")

    val databaseUrl: String? get() = getAsString("database_url")

    val startDateString: String? get() = getAsString("start_date")

    val endDateString: String? get() = getAsString("end_date")

    /** The first moment of the event, in event time (SQLite datetime text). */
    val startDateTimeString: String? get() = startDateString?.let { "$it 00:00:00" }

    /** The last second of the event, in event time (SQLite datetime text). */
    val endDateTimeString: String? get() = endDateString?.let { "$it 23:59:59" }

    /** A new calendar at midnight of the first day, in the event's zone. */
    val startCalendar: Calendar get() = calendarAt(startDateString)

    /** A new calendar at midnight of the last day, in the event's zone. */
    val endCalendar: Calendar get() = calendarAt(endDateString)

    /** yyyy-MM-dd in the event's zone. */
    val dateFormatter: DateFormat
        get() {
            // A new formatter on each access, with the zone read once per call; SimpleDateFormat
            // must not be shared between threads.
            val zone = timeZone()
            return SimpleDateFormat("yyyy-MM-dd", defaultLocale).apply { timeZone = zone }
        }

    /**
     * A missing time_zone means UTC. An ID TimeZone does not know gives GMT.
     */
    fun timeZone(): TimeZone = TimeZone.getTimeZone(getAsString("time_zone") ?: "UTC")

    /**
     * "GROUP_MESSAGING, X" enables GROUP_MESSAGING; "group_messaging" does not. Null features
     * gives false.
     */
    fun featureEnabled(feature: Feature): Boolean =
        getAsString("features")?.split(',')?.any { it.trim() == feature.name } == true

    /**
     * The formatter is lenient by default; text that does not parse as yyyy-MM-dd throws
     * ParseException.
     */
    private fun calendarAt(date: String?): Calendar =
        Calendar.getInstance(timeZone(), defaultLocale).apply { time = dateFormatter.parse(date) }

    companion object {
        /**
         * The selected event's oid, "" when none is selected.
         */
        @JvmStatic
        fun getSelectedEventOid(): String = PreferencesHelper.getSelectedEventOid() ?: ""

        /**
         * Whether the selected event has the feature; false when no such event is held.
         */
        @JvmStatic
        fun isFeatureEnabled(feature: Feature): Boolean =
            SyncObject.findFirstByField(Event::class.java, "oid", getSelectedEventOid())?.featureEnabled(feature) == true

        /**
         * An event holding each key of [json] that is a column; "oid" is its oid.
         */
        @JvmStatic
        fun fromJSON(json: JSONObject): Event = Event().apply { putAll(json) }
    }
}
