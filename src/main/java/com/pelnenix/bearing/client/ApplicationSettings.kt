package com.pelnenix.bearing.client

import com.pelnenix.bearing.client.model.AppSetting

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

object ApplicationSettings {
	/**
	 * A feature flag is on exactly when the app setting of that name is "true".
	 */
	@JvmStatic
	fun isFeatureEnabled(name: String): Boolean = AppSetting.settingValueForName(name) == "true"
}
