/*
 * SQL fragments that each time zone display mode supplies; sealed, so subclasses stay in this
 * package and module.
 */
package com.pelnenix.bearing.client.model

sealed class TimeZoneQueryStrategy(protected val event: Event) {

    abstract fun getTableOrSubquery(tableName: String): String
    abstract val beforeEventExpression: String
    abstract val afterEventExpression: String
    abstract val dateComparisonExpression: String
    abstract val displayTimeExpression: String
}
