/*
 * Converts Message to and from Gson JSON. toMap round-trips through a JSON string to get a plain
 * map of field names to values, and toMessage reads a PubNub payload.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pelnenix.bearing.client.eventguide.messaging.model.Message

object JsonUtil {
    private val gson = Gson()

    /**
     * The message's fields by name, as PubNub publishes them.
     */
    @JvmStatic
    fun toMap(message: Message): Map<String, Any?> =
            gson.fromJson(gson.toJson(message), object : TypeToken<Map<String, Any?>>() {}.type)

    @JvmStatic
    fun toMessage(json: JsonElement): Message = gson.fromJson(json, Message::class.java)
}
