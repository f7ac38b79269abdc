package com.pelnenix.bearing.client.notifications

import com.pelnenix.bearing.client.global.service.CompassUriBuilder

object NotificationSyncHelper {
    /**
     * The server address of the notifications of one object ([objectType] "Event": an event) for
     * the device [apid]; callers add "since" and "ident".
     */
    @JvmStatic
    fun buildSubscribeNotificationUri(apid: String, objectOid: String, objectType: String): CompassUriBuilder =
        CompassUriBuilder(CompassUriBuilder.UrlType.EVENT_NOTIFICATIONS).apply {
            // Parameters are appended in this order; objectOid always goes under event_oid,
            // whatever objectType is.
            appendQueryParameter("apid", apid)
            appendQueryParameter("event_oid", objectOid)
            appendQueryParameter("type", objectType)
        }
}
