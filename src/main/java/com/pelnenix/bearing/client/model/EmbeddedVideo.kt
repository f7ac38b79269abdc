/*
 * Stores a row in embedded_videos that links a video URL to a row of another table, named by table
 * and oid. The three columns are declared once in propertyNamesAndTypes, and the name and type
 * lookups derive from that map, while each property reads and writes the same column key.
 */
package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "embedded_videos")
public class EmbeddedVideo : SyncObject() {

    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>>? {
        // The parent's columns come first, then these three are appended in this order.
        return super.propertyNamesAndTypes().apply {
            put("embedded_url", String::class.java)
            put("entity_table_name", String::class.java)
            put("entity_record_oid", String::class.java)
        }
    }

    /**
     * Both lookups rebuild the map on every call, so adding a column needs only one put above.
     */
    override fun propertyNames(): Set<String>? = propertyNamesAndTypes()?.keys
    override fun propertyType(columnName: String?): Class<*>? = propertyNamesAndTypes()?.get(columnName)

    public var embeddedUrl
        get() = getAsString("embedded_url")
        set(value) = put("embedded_url", value)

    public var entityTableName
        get() = getAsString("entity_table_name")
        set(value) = put("entity_table_name", value)

    public var entityRecordOid
        get() = getAsString("entity_record_oid")
        set(value) = put("entity_record_oid", value)

    override fun toString(): String {
        // Debug text built from the current column values.
        return "oid = $oid" +
                " embedded url    = $embeddedUrl" +
                "  entityTableName = $entityTableName" +
                " entityRecordOid = $entityRecordOid"
    }

}
