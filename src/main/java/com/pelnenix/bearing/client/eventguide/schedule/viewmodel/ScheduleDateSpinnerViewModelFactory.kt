/*
 * Creates ScheduleDateSpinnerViewModel, or any subclass of it, by reflection. It passes the event,
 * the spinner Uri and the optional observed Uri that the factory was built with.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.client.model.Event

class ScheduleDateSpinnerViewModelFactory(private val event: Event, private val spinnerUri: Uri, private val observedUri: Uri?) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return if (ScheduleDateSpinnerViewModel::class.java.isAssignableFrom(modelClass)) {
            // The requested class needs a public constructor taking (Event, Uri, Uri), or
            // getConstructor throws NoSuchMethodException.
            modelClass.getConstructor(Event::class.java, Uri::class.java, Uri::class.java).newInstance(event, spinnerUri, observedUri)
        } else {
            throw IllegalArgumentException("Expected different model class from " + modelClass.simpleName)
        }
    }

}
