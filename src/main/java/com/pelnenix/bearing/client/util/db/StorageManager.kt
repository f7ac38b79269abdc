package com.pelnenix.bearing.client.util.db

import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.ApplicationDelegate
import java.io.File

/**
 * Owns the SQLite files: one app database and one database per event, opened once and kept open.
 */
class StorageManager private constructor() {

    /**
     * Created before openDatabases is initialised, so the helper must not open a database from its
     * constructor.
     */
    val databaseQueryHelper = DatabaseQueryHelper(this)

    private val openDatabases = HashMap<String, SQLiteDatabase>()

    fun appDatabaseFile(): File = ApplicationDelegate.getContext().getDatabasePath("bearing.db")

    fun eventDatabaseFile(eventOid: String): File =
        ApplicationDelegate.getContext().getDatabasePath("event_$eventOid.db")

    @Synchronized
    internal fun openDatabase(file: File): SQLiteDatabase =
        openDatabases[file.path]?.takeIf { it.isOpen }
            ?: run {
                // The databases directory may not exist yet on first use.
                file.parentFile?.mkdirs()
                SQLiteDatabase.openOrCreateDatabase(file, null).also { openDatabases[file.path] = it }
            }

    /**
     * Closes the event's database so its file can be replaced; the next access opens the file again.
     */
    @Synchronized
    fun closeEventDatabase(eventOid: String) {
        // Does nothing when that event's database was never opened here.
        openDatabases.remove(eventDatabaseFile(eventOid).path)?.close()
    }

    companion object {
        private val instance = StorageManager()

        @JvmStatic
        fun getInstance(): StorageManager = instance
    }
}
