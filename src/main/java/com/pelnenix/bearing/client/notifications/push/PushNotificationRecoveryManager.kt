package com.pelnenix.bearing.client.notifications.push

import com.pelnenix.bearing.client.model.EventNotification
import com.pelnenix.util.CCLogger

/**
 * Push messaging is not rebuilt here, so no push can have been missed: the check logs the newest
 * synced notification, the point a recovery would start from.
 */
class PushNotificationRecoveryManager {
    fun checkForMissingPushNotifications(latest: EventNotification?) {
        // Nothing has been synced yet, so there is no starting point to log.
        latest ?: return
        CCLogger.log(
            PushNotificationRecoveryManager::class.java,
            "checkForMissingPushNotifications",
            "Newest synced notification ${latest.oid} created ${latest.createdAt}"
        )
    }
}
