/*
 * Reports whether the device has a connected active network, reading ConnectivityManager on each
 * call.
 */
package com.pelnenix.bearing.net

import android.content.Context
import android.net.ConnectivityManager
import com.pelnenix.bearing.client.ApplicationDelegate

object NetworkAvailabilityCheck {

    /**
     * True while the active network is connected.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, so the result is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isOnline(): Boolean = isNetworkAvailable()
}
