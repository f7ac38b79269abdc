package com.pelnenix.bearing.client.model

import com.pelnenix.util.setHourOfDay
import com.pelnenix.util.singleQuoted

import java.util.Calendar
import java.util.Date

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit

/**
 * Sign is flipped to match SQLite's modifier direction: UTC-5 (zone offset -18,000,000 ms) gives
 * 300 minutes.
 */
val Calendar.utcOffsetInMinutes
    get() = -(get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)).milliseconds.toInt(DurationUnit.MINUTES)

/**
 * Returns a [Sequence] of SQL date conditions and the UTC offset in minutes that applies to each:
 * before the event, each run of event days sharing one offset, and after the event.
 */
val Event.utcOffsetsForDates: Sequence<Pair<String, Int>>
    get() = sequence {
        val startCal = startCalendar.apply { setHourOfDay(12) }
        val endCal = endCalendar.apply { setHourOfDay(12) }
        // Walking the days at noon keeps each day's offset reading away from a midnight DST
        // switch, so every date lands on exactly one side of a change.
        var previousOffset = startCal.utcOffsetInMinutes
        var start = startCal.time
        var end = start
        yield("date(start_datetime) < ${startDateString?.singleQuoted}" to previousOffset)

        // Each time the offset changes, the run of days so far is emitted with its old offset; the
        // final run is emitted after the loop. Example: a change between day 3 and day 4 gives
        // runs 1..3 and 4..end.
        while (startCal <= endCal) {
            if (previousOffset != startCal.utcOffsetInMinutes) {
                yield(toExpression(start..end, event = this@utcOffsetsForDates) to previousOffset)
                previousOffset = startCal.utcOffsetInMinutes
                start = startCal.time
            }
            end = startCal.time
            startCal.add(Calendar.DATE, 1)
        }
        yield(toExpression(start..end, event = this@utcOffsetsForDates) to previousOffset)
        yield("date(start_datetime) > ${endDateString?.singleQuoted}" to endCal.utcOffsetInMinutes)
    }


private fun toExpression(datesRange: ClosedRange<Date>, event: Event) =
    "date(start_datetime) BETWEEN " +
            event.dateFormatter.format(datesRange.start).singleQuoted +
            " AND " +
            event.dateFormatter.format(datesRange.endInclusive).singleQuoted

/**
 * Returns the SQL column expression `utc_offset` for the event's dates: a constant offset when all
 * dates share one offset, otherwise a CASE over the date conditions.
 */
val Event.utcOffsets: String
    get() {
        val offsetsForDates = utcOffsetsForDates
        val offsetGroups = offsetsForDates.groupBy {
            it.second
        }
        // One distinct offset across every condition, before and after included, collapses to a
        // constant; otherwise the CASE falls back to zero minutes for any date matched by no
        // branch.
        return if (offsetGroups.size == 1)
            offsetsForDates.map { (_, utcOffset) -> "'$utcOffset minutes' AS utc_offset" }.first()
        else offsetsForDates.joinToString(" ", "CASE ", " ELSE '0 minutes' END AS utc_offset") { (expression, offset) ->
            "WHEN $expression THEN '$offset minutes'"
        }
    }
