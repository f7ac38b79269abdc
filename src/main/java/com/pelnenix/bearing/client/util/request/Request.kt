package com.pelnenix.bearing.client.util.request

import android.os.Parcelable

/**
 * Something a chain of RequestHandlers works on; it is told how the chain ends for it.
 */
abstract class Request : Parcelable {
    /**
     * Parcelable so a request can travel in a dialog's arguments.
     */
    abstract fun onRequestStart()
    abstract fun onRequestSucceeded()
    abstract fun onRequestFailed()
    abstract fun onRequestCancelled()
}
