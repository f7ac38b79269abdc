package com.pelnenix.util

import android.database.Cursor
import java.util.Calendar

/**
 * The column's text in the cursor's current row; null when the value is null or the cursor has no
 * such column.
 */
fun getStringOrNull(cursor: Cursor, column: String): String? {
    // getColumnIndex gives -1 for a column the cursor lacks, where getString would throw.
    val index = cursor.getColumnIndex(column)
    return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
}

/**
 * Each following row of the cursor; iterating moves the cursor, so the sequence can be read once.
 */
fun Cursor.asSequence(): Sequence<Cursor> = generateSequence { if (moveToNext()) this else null }

/**
 * Sets the hour of the day and zeroes minutes, seconds and milliseconds.
 */
fun Calendar.setHourOfDay(hourOfDay: Int) {
    set(Calendar.HOUR_OF_DAY, hourOfDay)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * The string as an SQL literal: wrapped in single quotes, inner single quotes doubled.
 */
val String.singleQuoted: String
    get() = "'" + replace("'", "''") + "'"
