package com.pelnenix.bearing.client.util.db

import android.content.ContentResolver
import android.net.Uri

/**
 * Content Uris of an event's entities, which observers of that data register for.
 */
object EventContentProvider {
    const val AUTHORITY = "com.pelnenix.bearing.event"

    /**
     * content://AUTHORITY/<eventOid>/<entity>
     */
    @JvmStatic
    fun buildEntityUri(eventOid: String, entity: String): Uri.Builder =
        Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(eventOid)
            .appendPath(entity)
}
