package com.pelnenix.bearing.client.model

import com.pelnenix.util.date.DateUtility
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object SyncDateHelper {

    /**
     * Midnight of a yyyy-MM-dd date in [timeZone]; null when [value] is no such date.
     */
    @JvmStatic
    fun parseDateOnlyString(value: String?, timeZone: TimeZone): Date? = parse(value, "yyyy-MM-dd", timeZone)

    /**
     * A UTC timestamp in DateUtility.REST_DATETIME_PATTERN; null when unparsable.
     */
    @JvmStatic
    fun parseDateTimeString(value: String?): Date? =
        parse(value, DateUtility.REST_DATETIME_PATTERN, TimeZone.getTimeZone("UTC"))

    private fun parse(value: String?, pattern: String, zone: TimeZone): Date? =
        try {
            value?.let {
                // A new formatter per call, since SimpleDateFormat must not be shared between
                // threads. A null value returns null without parsing.
                SimpleDateFormat(pattern, defaultLocale).apply {
                    timeZone = zone
                    // Strict: out-of-range fields fail instead of rolling over. Trailing text
                    // after a valid date is still ignored by DateFormat.parse.
                    isLenient = false
                }.parse(it)
            }
        } catch (e: ParseException) {
            // Only ParseException is caught.
            null
        }
}
