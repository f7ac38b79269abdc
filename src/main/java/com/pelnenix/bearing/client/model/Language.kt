/*
 * Fixed US locale used as default, exposed to Java as Language.
 */
@file:JvmName("Language")

package com.pelnenix.bearing.client.model

import java.util.Locale

public val defaultLocale: Locale get() = Locale.US
