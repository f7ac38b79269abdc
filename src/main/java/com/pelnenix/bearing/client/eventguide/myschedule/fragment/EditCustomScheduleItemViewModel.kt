/*
 * Adds SavedStateHandle helpers so a ViewModel property can be delegated to the handle, using the
 * property name as the key. It also adds getOrPut, which stores the given default the first time a
 * key is read.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import kotlin.reflect.KProperty

private inline fun <reified T: Any> SavedStateHandle.getOrPut(key: String, value: T): T {
    if (contains(key)) {
        return get<T?>(key)!!
    }
    set(key, value)
    return value
}

internal inline operator fun <reified T : ViewModel, U> SavedStateHandle.setValue(
    viewModel: T,
    property: KProperty<*>,
    value: U
) {
    this[property.name] = value
}

internal inline operator fun <reified T : ViewModel, U> SavedStateHandle.getValue(
    viewModel: T,
    property: KProperty<*>
): U? {
    return this[property.name]
}
