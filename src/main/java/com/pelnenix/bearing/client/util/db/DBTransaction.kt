package com.pelnenix.bearing.client.util.db

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

/**
 * An exception thrown from runWithDb also rolls the transaction back.
 */
abstract class DBTransaction {
    /**
     * Runs inside the transaction; returning true commits it, false rolls it back.
     */
    abstract fun runWithDb(db: SQLiteDatabaseHolder): Boolean
}
