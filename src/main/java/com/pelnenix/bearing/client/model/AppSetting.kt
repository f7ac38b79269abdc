package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext
import java.util.Date

/**
 * A named setting of the app (app database).
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
class AppSetting : SyncObject() {

    /**
     * Added after the base oid and updated_at columns.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("name", String::class.java)
        put("value", String::class.java)
    }

    companion object {
        @JvmStatic
        fun settingValueForName(name: String): String? = settingValue(AppSetting::class.java, name)
    }
}

/** The value of the setting row named [name], null when there is none. */
internal fun <T : SyncObject> settingValue(cls: Class<T>, name: String): String? =
    SyncObject.findFirstByField(cls, "name", name)?.getAsString("value")

/** Sets the value of the setting row named [name], adding the row (oid = name) when missing. */
internal fun <T : SyncObject> saveSetting(cls: Class<T>, value: String?, name: String): Boolean {
    // A row is found by name, not oid. A found row keeps whatever oid it has; only a new row gets
    // oid = name.
    val setting = SyncObject.findFirstByField(cls, "name", name)
        ?: cls.getDeclaredConstructor().newInstance().apply {
            oid = name
            put("name", name)
        }
    setting.put("value", value)
    // -1 marks a failed insert or replace, giving false.
    return setting.saveWithUpdatedAt(Date()) != -1L
}
