package com.pelnenix.bearing.client.util.db.database

import android.database.sqlite.SQLiteDatabase

/**
 * The database a transaction runs on.
 */
class SQLiteDatabaseHolder(val database: SQLiteDatabase) {

    /**
     * Lets another thread waiting for the database run; the work done so far is committed.
     */
    fun yieldIfContendedSafely(): Boolean = database.yieldIfContendedSafely()
}
