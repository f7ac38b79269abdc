/*
 * Writes a nullable JSONObject into a Parcel as its string form and parses it back.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download

import android.os.Parcel
import kotlinx.parcelize.Parceler
import org.json.JSONObject

/**
 * Parceler for Parcel serialization of JSONObjects
 */
object JSONParceler : Parceler<JSONObject?> {

	override fun create(parcel: Parcel): JSONObject? {
		return parcel.readString()?.takeIf { it != "null" }?.let { JSONObject(it) }
	}

	override fun JSONObject?.write(parcel: Parcel, flags: Int) {
		// A null receiver writes "null", which create maps back to null.
		parcel.writeString(this.toString())
	}
}
