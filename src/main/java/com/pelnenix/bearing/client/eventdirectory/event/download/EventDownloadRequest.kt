/*
 * Carries what one event download needs as a Parcelable, so it can travel in an Intent or Bundle.
 * The JSONObject is written through JSONParceler. The Builder needs only the event oid; fields not
 * set stay null, and taskType stays 0.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import org.json.JSONObject

/**
 * What is needed to download one event's database; [eventJSON] is the event as the server sent it.
 */
@Parcelize
@TypeParceler<JSONObject?, JSONParceler>
class EventDownloadRequest(
    val eventOid: String,
    val packageEncryptionKey: String?,
    val databaseUrl: String?,
    val taskType: Int,
    val eventJSON: JSONObject?,
) : Parcelable {

    class Builder(private val eventOid: String) {
        private var packageEncryptionKey: String? = null
        private var databaseUrl: String? = null
        private var taskType = 0
        private var eventJSON: JSONObject? = null

        fun packageEncryptionKey(key: String?) = apply { packageEncryptionKey = key }

        fun databaseUrl(url: String?) = apply { databaseUrl = url }

        fun taskType(type: Int) = apply { taskType = type }

        fun eventJSON(json: JSONObject?) = apply { eventJSON = json }

        /**
         * Each call builds a new request from the values set so far.
         */
        fun build() = EventDownloadRequest(eventOid, packageEncryptionKey, databaseUrl, taskType, eventJSON)
    }
}
