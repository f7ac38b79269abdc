package com.pelnenix.bearing.client

/**
 * Extension function so that feature flags can be used in a very READABLE format.
 *
 * Example:
 *
 * if ("ROUTING".enabled) {
 *
 * }
 */
val String.enabled
	get() = ApplicationSettings.isFeatureEnabled(this)
