/*
 * Chooses the SQLite database for a DBContext type, the app's own or the selected event's, through
 * StorageManager, which keeps each file open once opened. It then runs a DBTransaction on that
 * database inside one transaction, and the Boolean from runWithDb decides whether the work is
 * kept.
 */
package com.pelnenix.bearing.client.util.db

import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

class DatabaseQueryHelper internal constructor(private val storageManager: StorageManager) {

    /**
     * The app database, or the selected event's database (IllegalStateException when no event is
     * selected).
     */
    fun getDatabase(type: DBContext.DBContextType): SQLiteDatabase = storageManager.openDatabase(
        when (type) {
            DBContext.DBContextType.APP -> storageManager.appDatabaseFile()
            // An empty stored oid counts the same as none, so both throw instead of opening a file
            // named for a blank event.
            DBContext.DBContextType.EVENT -> storageManager.eventDatabaseFile(
                PreferencesHelper.getSelectedEventOid()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalStateException("No event selected")
            )
        }
    )

    /**
     * Runs [transaction] in one transaction; it is committed only when runWithDb returns true.
     */
    fun executeInTransaction(type: DBContext.DBContextType, transaction: DBTransaction): Boolean {
        val db = getDatabase(type)
        // The transaction begins before the try, so endTransaction runs only after a transaction
        // has actually started.
        db.beginTransaction()
        try {
            val successful = transaction.runWithDb(SQLiteDatabaseHolder(db))
            if (successful) {
                db.setTransactionSuccessful()
            }
            return successful
        } finally {
            // If runWithDb throws, setTransactionSuccessful was never called, so this rolls back
            // and the exception still reaches the caller.
            db.endTransaction()
        }
    }
}
