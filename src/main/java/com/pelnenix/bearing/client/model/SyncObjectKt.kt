/*
 * Finds the first record whose entity_table_name and entity_record_oid match; null or blank input
 * returns null.
 */
package com.pelnenix.bearing.client.model

fun <T : SyncObject> getRelatedObject(
    clazz: Class<T>,
    tableName: String?,
    oid: String?,
): T? =
    if (!tableName.isNullOrBlank() && !oid.isNullOrBlank())
        SyncObject.findFirstByCriteria(clazz, "entity_table_name = ? and entity_record_oid = ?", tableName, oid)
    else null
