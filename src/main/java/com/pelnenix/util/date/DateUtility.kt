package com.pelnenix.util.date

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtility {
    /** UTC timestamps as the REST calls send and read them, e.g. 2024-05-01T10:15:30Z. */
    const val REST_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * A new formatter on every call, because SimpleDateFormat is not thread-safe.
     */
    @JvmStatic
    fun formatDatetimeForRESTURL(date: Date): String =
        SimpleDateFormat(REST_DATETIME_PATTERN, Locale.US).apply {
            // UTC, so the literal Z is true; without this the device's zone would be used.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
}
