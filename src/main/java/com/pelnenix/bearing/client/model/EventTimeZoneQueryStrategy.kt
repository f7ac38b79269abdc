/*
 * Builds SQL that compares and formats start_datetime as stored, with no offset, so times stay in
 * the event's zone and the table is queried directly.
 */
package com.pelnenix.bearing.client.model

import com.pelnenix.util.singleQuoted

class EventTimeZoneQueryStrategy(event: Event) : TimeZoneQueryStrategy(event) {
    override val displayTimeExpression: String = "strftime('%Y %m %d %w', start_datetime)"

    override val dateComparisonExpression: String = "strftime('%Y-%m-%d', start_datetime)"

    override val beforeEventExpression get() = "start_datetime < ${event.startDateString?.singleQuoted}"

    /**
     * SQLite's '1 day' modifier moves the end date one day forward before comparing.
     */
    override val afterEventExpression get() = "start_datetime > date(${event.endDateString?.singleQuoted}, '1 day')"

    override fun getTableOrSubquery(tableName: String): String {
        return tableName
    }
}
