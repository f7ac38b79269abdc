// Stand-in for com.cvent.oss.android.util.ThreadUtil (a library not served by Maven Central):
// runs a block on the main thread.
package com.cvent.oss.android.util

import android.os.Handler
import android.os.Looper

object ThreadUtil {

    /**
     * Runs [block] now when called on the main thread, else posts it to the main looper.
     */
    @JvmStatic
    fun runOnMainThread(block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.run()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
