package com.pelnenix.bearing.client.model

import com.j256.ormlite.table.DatabaseTable
import com.pelnenix.bearing.client.annotation.DBContext

/**
 * A named setting of the selected event (event database).
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "event_settings")
class EventSetting : SyncObject() {

    /**
     * Added after the base oid and updated_at columns.
     */
    override fun propertyNamesAndTypes(): LinkedHashMap<String, Class<*>> = super.propertyNamesAndTypes().apply {
        put("name", String::class.java)
        put("value", String::class.java)
    }

    companion object {
        /**
         * Null both for a missing row and for a row whose value is null. saveSettingValueForName
         * therefore overwrites a null-valued row even without overwrite.
         */
        @JvmStatic
        fun settingValueForName(name: String): String? = settingValue(EventSetting::class.java, name)

        /**
         * Saves [value] as the setting [name]; a setting already set is kept unless [overwrite].
         *
         * @return whether the value is now stored
         */
        @JvmStatic
        fun saveSettingValueForName(value: String?, name: String, overwrite: Boolean): Boolean =
            if (!overwrite && settingValueForName(name) != null) false
            else saveSetting(EventSetting::class.java, value, name)
    }
}
