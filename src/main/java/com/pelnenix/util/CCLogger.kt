package com.pelnenix.util

import android.util.Log

/**
 * The app's logger: each line is "method: message" under the given tag, through android.util.Log.
 */
object CCLogger {

    @JvmStatic
    fun log(cls: Class<*>, method: String, msg: String) {
        // Debug level, tagged with the class's simple name.
        Log.d(cls.simpleName, "$method: $msg")
    }

    /**
     * [report] is kept for the callers that pass it; there is no crash reporter to send to.
     */
    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, method: String, msg: String, t: Throwable? = null, report: Boolean = false) {
        Log.w(tag, "$method: $msg", t)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, method: String, msg: String, t: Throwable? = null) {
        // With a null t only the message is logged.
        Log.e(tag, "$method: $msg", t)
    }
}
