package com.pelnenix.bearing.analytics

import android.os.Bundle
import android.util.Log
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType

/**
 * Builds each tracked action with its parameters and logs it as "ACTION {KEY=value, ...}" under
 * [TAG]; no analytics service receives it.
 */
object AnalyticsEngine {
    const val TAG = "AnalyticsEngine"

    /**
     * [extras] are the screen's arguments; no tracked parameter is taken from them.
     */
    @JvmStatic
    fun pageViewed(
        action: TrackedActionType,
        viewType: TrackedParameterType,
        context: TrackedParameterContext?,
        extras: Bundle?,
        parameters: TrackedParameterMap
    ) {
        track(action, TrackedParameterMap().apply {
            put(TrackedParameterType.VIEW_TYPE, viewType.name)
            // ACTION_CONTEXT is left out entirely when no context is given.
            context?.let { put(TrackedParameterType.ACTION_CONTEXT, it.name) }
            putAll(parameters)
        })
    }

    /**
     * Records a view of an embedded video on the entity with that table name and oid.
     */
    @JvmStatic
    fun logEmbeddedVideoMetrics(context: TrackedParameterContext, tableName: String, oid: String) {
        track(TrackedActionType.EMBEDDED_VIDEO_VIEWED, TrackedParameterMap().apply {
            put(TrackedParameterType.ACTION_CONTEXT, context.name)
            put(TrackedParameterType.ENTITY_TABLE_NAME, tableName)
            put(TrackedParameterType.ENTITY_OID, oid)
        })
    }

    /**
     * Every action ends here, and an info log line is its only effect.
     */
    private fun track(action: TrackedActionType, parameters: TrackedParameterMap) {
        Log.i(TAG, "$action $parameters")
    }
}
