package com.pelnenix.bearing.client.model

import org.json.JSONArray
import org.json.JSONException

object ObjectJSONSerializer {

    /**
     * The models the items describe, in order: each item's "type" is the simple name of a model
     * class of this package (e.g. "EventNotification"), and its keys that are columns are put.
     *
     * @throws JSONException for an item that is no object or names no known model
     */
    @JvmStatic
    @Throws(JSONException::class, InstantiationException::class, IllegalAccessException::class)
    fun deserializeJSONObject(items: JSONArray): List<SyncObject> = (0 until items.length()).map { i ->
        val item = items.getJSONObject(i)
        // An item without "type" throws JSONException here.
        val type = item.getString("type")
        val cls = try {
            // "Session" maps to Session. A class that exists but is no SyncObject throws
            // ClassCastException, which is not turned into a JSONException.
            Class.forName("com.pelnenix.bearing.client.model.$type").asSubclass(SyncObject::class.java)
        } catch (e: ClassNotFoundException) {
            throw JSONException("Unknown type $type")
        }
        // The class needs a public no-argument constructor. Keys that are not columns, such as
        // "type", are dropped by putAll.
        @Suppress("DEPRECATION")
        cls.newInstance().apply { putAll(item) }
    }
}
