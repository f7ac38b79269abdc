package com.pelnenix.bearing.client.eventguide.messaging.api

import android.content.Context

import com.pelnenix.bearing.client.ApplicationDelegate

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's channels. Built from the server's reply (`{"channels": [...]}`) it keeps those
 * channels as the offline cache; built empty it reads that cache.
 */
class MessagingSubscriptions() {

    companion object {
        private const val PREFERENCES = "messaging"
        private const val KEY_CHANNELS = "subscribed_channels"
    }

    constructor(json: JSONObject) : this() {
        val channels = json.optJSONArray("channels") ?: JSONArray()
        // A reply without "channels" caches an empty list, replacing earlier channels.
        preferences().edit().putString(KEY_CHANNELS, channels.toString()).apply()
    }

    /**
     * The cached channels by name.
     */
    fun readChannels(): Map<String, MessagingChannel> {
        // Nothing cached yet reads as an empty array, giving an empty map.
        val channels = JSONArray(preferences().getString(KEY_CHANNELS, "[]"))
        return (0 until channels.length())
                .map { MessagingChannel(channels.getJSONObject(it)) }
                .associateBy { it.name }
    }

    private fun preferences() =
            ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
