/*
 * Supplies TimeZoneViewModel instances bound to one Event to ViewModelProvider.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.model.Event

internal class TimeZoneViewModelFactory(
    private val event: Event
) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        require(TimeZoneViewModel::class.java.isAssignableFrom(modelClass)) { "Expected different model class from ${modelClass.simpleName}" }
        // Reflection requires a public constructor taking exactly one Event. A TimeZoneViewModel
        // subclass without one makes getConstructor throw.
        return modelClass.getConstructor(Event::class.java).newInstance(event)
    }
}
