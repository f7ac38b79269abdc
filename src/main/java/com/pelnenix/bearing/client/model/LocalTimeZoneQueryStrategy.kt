/*
 * Builds SQL that shifts start_datetime into device local time. The table is wrapped in a subquery
 * that adds a utc_offset column from Event.utcOffsets, and each expression applies that offset and
 * then SQLite's 'localtime' modifier. The expressions name utc_offset, so they work only against
 * getTableOrSubquery's result.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.util.singleQuoted

class LocalTimeZoneQueryStrategy(event: Event) : TimeZoneQueryStrategy(event) {

    override fun getTableOrSubquery(tableName: String): String {
        return "(SELECT ${event.utcOffsets}, $tableName.* FROM $tableName)"
    }

    override val beforeEventExpression get() =
        "date(start_datetime, utc_offset, 'localtime') < date(${event.startDateTimeString?.singleQuoted}, utc_offset, 'localtime')"

    override val afterEventExpression get() =
        "date(start_datetime, utc_offset, 'localtime') > date(${event.endDateTimeString?.singleQuoted}, utc_offset, 'localtime')"

    override val dateComparisonExpression get()  =
        "strftime('%Y-%m-%d', start_datetime, utc_offset, 'localtime')"

    override val displayTimeExpression get()= "strftime('%Y %m %d %w', start_datetime, utc_offset, 'localtime')"
}
