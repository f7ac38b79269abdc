/*
 * Maps a row of the virtual_rooms table onto the key-value storage inherited from SyncObject.
 * propertyNamesAndTypes adds five string columns to the parent's column map, and propertyNames and
 * propertyType both read from that map, so the three always agree. Each Kotlin property reads and
 * writes one column through getAsString and put.
 */
package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import java.util.LinkedHashMap

@DatabaseTable(tableName = "virtual_rooms")
class VirtualRoom : SyncObject() {

    /**
     * The map is rebuilt on every call from the parent's definitions plus these five, and
     * LinkedHashMap keeps the added columns after the parent's in insertion order.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>>? {
        val propertyDefinitions = super.propertyNamesAndTypes()

        propertyDefinitions["live_url"] = String::class.java
        propertyDefinitions["live_url_title"] = String::class.java
        propertyDefinitions["access_code"] = String::class.java
        propertyDefinitions["entity_table_name"] = String::class.java
        propertyDefinitions["entity_record_oid"] = String::class.java

        return propertyDefinitions
    }

    override fun propertyNames(): Set<String>? {
        return propertyNamesAndTypes()?.keys
    }

    override fun propertyType(columnName: String?): Class<*>? {
        return propertyNamesAndTypes()?.get(columnName)
    }

    /**
     * Stored under the live_url column, so the property name and column name differ.
     */
    var webcastUrl: String?
        get() {
            return getAsString("live_url")
        }
        set(webcastUrl) {
            put("live_url", webcastUrl)
        }

    var accessCode: String?
        get() {
            return getAsString("access_code")
        }
        set(accessCode) {
            put("access_code", accessCode)
        }

    /**
     * Null when the column holds no value.
     */
    var liveUrlTitle: String?
        get() {
            return getAsString("live_url_title")
        }
        set(liveUrlTitle) {
            put("live_url_title", liveUrlTitle)
        }

    var entityTableName: String
        get() {
            return getAsString("entity_table_name")
        }
        set(entityTableName) {
            put("entity_table_name", entityTableName)
        }

    var entityRecordOid: String
        get() {
            return getAsString("entity_record_oid")
        }
        set(entityRecordOid) {
            put("entity_record_oid", entityRecordOid)
        }

    override fun toString(): String {
        // Starts with a space and prints only the oid and the two entity columns.
        return " oid=$oid entityTableName=$entityTableName entityRecordOid=$entityRecordOid"
    }
}
