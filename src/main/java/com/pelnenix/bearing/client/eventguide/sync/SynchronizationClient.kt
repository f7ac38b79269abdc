package com.pelnenix.bearing.client.eventguide.sync

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.util.CCLogger
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads event databases from the server.
 */
class SynchronizationClient private constructor() {

    /**
     * One client serves every download through the shared instance.
     */
    private val client = OkHttpClient()

    /**
     * Downloads [EventDownloadRequest.databaseUrl] and puts it in place of the event's database.
     * Blocks; errors are logged and give false, leaving the old database as it was.
     */
    fun forceRedownloadDatabase(request: EventDownloadRequest): Boolean {
        val storage = StorageManager.getInstance()
        val target = storage.eventDatabaseFile(request.eventOid)
        // The download is written beside the target first, so a failed transfer never touches the
        // current database file.
        val download = File(target.path + ".download")
        try {
            val url = request.databaseUrl ?: throw IOException("No database URL for ${request.eventOid}")
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Database download failed, status = ${response.code}")
                target.parentFile?.mkdirs()
                download.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            // The old database is closed before its files are swapped, so no open handle keeps
            // reading the replaced file.
            storage.closeEventDatabase(request.eventOid)
            // A journal left from the old file must not be applied to the new one.
            listOf("-journal", "-wal", "-shm").forEach { File(target.path + it).delete() }
            if (!download.renameTo(target)) throw IOException("Cannot install database at $target")
            return true
        } catch (e: Exception) {
            CCLogger.error(TAG, "forceRedownloadDatabase", "Redownload of ${request.eventOid} failed", e)
            // The partial download is removed on every failure path.
            download.delete()
            return false
        }
    }

    companion object {
        private const val TAG = "SynchronizationClient"
        /**
         * Created on the first getInstance call, once; lazy is synchronized by default.
         */
        private val sharedInstance by lazy { SynchronizationClient() }

        @JvmStatic
        fun getInstance(): SynchronizationClient = sharedInstance
    }
}
