/*
 * Downloads the selected event's notifications from the server and stores the ones not already
 * saved. sync runs on an IO worker: it builds a subscribe URL with the device apid, event oid, a
 * since date and an optional ident, then fetches it through stringRequestAsFlow. saveNotifications
 * deserializes the JSON and inserts unseen notifications in one event-database transaction, then
 * notifies content observers if every save succeeded. After that, the since date is advanced to
 * one second past the newest stored EventNotification, and recoveryManager checks for missing
 * pushes. The caller's AtomicBoolean lets interrupt() stop work between notifications by throwing
 * InterruptedException, and the finally block sends the done message however the sync ends.
 */
package com.pelnenix.bearing.client.notifications

import android.os.Messenger
import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.AppSetting
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.EventNotification
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.model.ObjectJSONSerializer
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager
import com.pelnenix.bearing.client.util.db.DBTransaction
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work
import com.pelnenix.util.date.DateUtility
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.asSequence
import kotlin.sequences.filterNotNull
import kotlin.sequences.ifEmpty
import kotlin.sequences.map
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.singleOrNull
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONException

/**
 * Cold flow: the request is queued only when the flow is collected, and it emits one string. The
 * future is both success and error listener, so get throws ExecutionException for request errors
 * and TimeoutException after 8000 ms. runInterruptible lets coroutine cancellation interrupt the
 * blocking wait.
 */
fun stringRequestAsFlow(url: String): Flow<String> = flow {
    val future = RequestFuture.newFuture<String>()
    val request = NetworkQueue.CCStringRequest(url, future, future)
    NetworkQueue.getInstance().addToRequestQueue(request)
    emit(runInterruptible { future.get(8000, TimeUnit.MILLISECONDS) })
}

/**
 * The flag comes from the caller, so whoever holds it can also stop this task.
 */
class NotificationSync(private val interrupt: AtomicBoolean) : ISyncTask {
    private val recoveryManager: PushNotificationRecoveryManager = PushNotificationRecoveryManager()

    override fun sync() {
       // Runs the same sync with no Messenger to reply to.
       sync(null)
    }

    override fun sync(replyTo: Messenger?) {
        work("NotificationsSync", Dispatchers.IO) {
            var urlString: String? = null
            try {
                // When no non-empty apid is stored, a fresh random "anonDevice-" id is built for
                // this call only and is not saved.
                val apid: String = AppSetting.settingValueForName("apid")
                    ?.takeIf { it.isNotEmpty() }
                    ?: ("anonDevice-" + SecureRandom().nextDouble())

                // With no selected event, or an empty oid, nothing is fetched, but the finally
                // block still sends the done message.
                Event.getSelectedEventOid()?.takeIf { it.isNotEmpty() }?.let { eventOid ->

                    val ident = User.getInstance().getIdent()
                    var lastNotificationSyncDate =
                        EventSetting.settingValueForName("notificationLastSyncDate")
                    // With no saved sync date, the since parameter is the epoch, Date(0), so the
                    // server is asked for everything.
                    if (lastNotificationSyncDate == null)
                        lastNotificationSyncDate =
                            DateUtility.formatDatetimeForRESTURL(Date(0))

                    val notificationUri: CompassUriBuilder = NotificationSyncHelper.buildSubscribeNotificationUri(
                        apid,
                        eventOid,
                        "Event"
                    )

                    notificationUri.appendQueryParameter("since", lastNotificationSyncDate)
                    if (!ident.isNullOrEmpty()) {
                        notificationUri.appendQueryParameter("ident", ident);
                    }

                    urlString = notificationUri.build().toString()

                    // catch logs any fetch error and completes the flow empty, so singleOrNull
                    // returns null and saving is skipped.
                    val response = stringRequestAsFlow(urlString)
                                    .catch { e ->
                                        CCLogger.warn(TAG, "syncNotificatdions", "Error trying to get notificatdions from server $urlString", if (e is Exception) e else null, false)
                                    }
                                    .singleOrNull()

                    if (response != null) {
                        // The interrupt check runs before the JSON is parsed, so an interrupt set
                        // during the download discards the response.
                        runInterruptible {
                            checkInterrupt()
                            saveNotifications(response, eventOid)
                        }
                        // The next since date is taken from the stored messages, not from the
                        // response, so the following sync asks only for messages newer than the
                        // newest one saved.
                        EventSetting.saveSettingValueForName(
                            Companion.lastNotificationSyncDate,
                            "notificationLastSyncDate",
                            true
                        )
                        recoveryManager.checkForMissingPushNotifications(latestEventMessage)
                    }
                }
            } catch (ignored: InterruptedException) {
                //nothing to do this was intentional
            } catch (e: ExecutionException) {
                // Each logged failure still reaches the finally block.
                syncLog(e, urlString)
            } catch (e: InstantiationException) {
                syncLog(e, urlString)
            } catch (e: JSONException) {
                syncLog(e, urlString)
            } catch (e: IllegalAccessException) {
                syncLog(e, urlString)
            } catch (e: TimeoutException) {
                syncLog(e, urlString)
            } finally {
                // Runs on success, on a caught exception and on interrupt.
                SyncTaskHelper.sendDoneMessage(this@NotificationSync, replyTo)
            }
        }
    }

    /**
     * Checks if the thread has been interrupted
     *
     * @throws InterruptedException thrown if there has been an interrupt
     */
    @Throws(InterruptedException::class)
    fun checkInterrupt() {
        // Nothing in this class clears the flag, so once interrupt() is called every later check
        // throws.
        if (interrupt.get()) {
            throw InterruptedException()
        }
    }

    override fun interrupt() {
        interrupt.set(true)
    }

    @Throws(JSONException::class, IllegalAccessException::class,
        InstantiationException::class, InterruptedException::class)
    internal fun saveNotifications(json: String, eventOid: String) {
        // Throws JSONException unless the response is a JSON array.
        val jsonResponse = JSONArray(json)
        val notifications: Any = ObjectJSONSerializer.deserializeJSONObject(jsonResponse)

        // success is whatever runWithDb returns.
        val success = StorageManager.getInstance().databaseQueryHelper
            .executeInTransaction(
                DBContext.DBContextType.EVENT,
                object : DBTransaction() {
                    override fun runWithDb(db: SQLiteDatabaseHolder): Boolean {
                        var success = false
                        // If the deserialized value is not a List, success stays false and
                        // observers are not notified.
                        if (notifications is List<*>) {
                            success = true
                            // Items that are not Notification are skipped silently. An empty list
                            // leaves success true, so observers are still notified.
                            notifications
                                .asSequence()
                                .map { it as? Notification }
                                .filterNotNull()
                                .ifEmpty { emptySequence() }
                                .forEach { notification ->
                                    checkInterrupt()
                                    db.yieldIfContendedSafely() // give others a turn on the db
                                    try {
                                        // Only save the notification if it does not exist in the database
                                        if (notificationDoesNotExist(notification)) {
                                            // `and` is not short-circuit, so after one failed save
                                            // the remaining notifications are still saved, while
                                            // success stays false.
                                            success = success and saveNotification(notification)
                                        }
                                    } catch (e: Exception) {
                                        // checkInterrupt sits outside this try, so an interrupt
                                        // leaves the loop instead of being logged as a per-item
                                        // error.
                                        CCLogger.error(
                                            TAG, "saveNotifications",
                                            "Error in saving notification from response. Response = $notifications",
                                            e
                                        )
                                        success = false
                                    }
                                }

                        }
                        return success
                    }
                })

        if (success) {
            // Observers of this event's notifications URI are told to reload.
            val eventMessageUri = EventContentProvider.buildEntityUri(
                eventOid,
                "notifications"
            )
                .build()
            ApplicationDelegate.getContext().contentResolver
                .notifyChange(eventMessageUri, null)
        }
    }

    /**
     * Returns true if the notification does not exist in the database.
     */
    internal fun notificationDoesNotExist(notification: Notification): Boolean {
        // Existence is decided only by a row with the same oid.
        return SyncObject.getCount(Notification::class.java, "oid = ?", notification.oid) == 0L
    }

    companion object {
        private const val TAG = "NotificationSync"

        @JvmStatic
        private fun syncLog(e: Exception, urlString: String?) {
            CCLogger.error(TAG, "sync", "Error trying to get notifications from server . Url = $urlString", e)
        }

        internal fun saveNotification(notification: Notification): Boolean {
            // Every newly saved notification starts UNREAD. A returned id of -1 counts as a failed
            // save.
            notification.notificationState = Notification.NotificationState.UNREAD
            notification.updatedBy = "C"
            val notificationId = notification.saveWithUpdatedAt(Date())
            return notificationId != -1L
        }

        /**
         * Example: if the newest message was created at 12:00:00 UTC, the result is 12:00:01 UTC
         * formatted for a REST URL. If there are no stored notifications, the result is the epoch.
         */
        private val lastNotificationSyncDate: String
            /**
             * Get the latest notification sync date from the last event notification.
             *
             * @return last event notification sync date
             */
        get() {
                //Set the sync date to the latest event message +1 sec. Even if one event
                // message exists, we ask for the date of that message +1 sec to get all the
                // messages since then.
                // This is in the case there is no event messages saved in the db when this is
                // called for the first time, we will ask for all event messages from the
                // beginning of date.
                val latestEventMessage: EventNotification? = if (eventMessagesCount > 0) {
                    // The message is chosen by received_at, but the date is built from its
                    // createdAt.
                    this.latestEventMessage
                } else {
                    null
                }

                var latestNotificationSyncDate: String? = null

                if (latestEventMessage != null) {
                    val latestEventMessageCreatedAt = latestEventMessage.createdAt

                    val lastDateCalendar =
                        Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    lastDateCalendar.setTime(latestEventMessageCreatedAt)

                    // 1 Second after event message created
                    lastDateCalendar.add(Calendar.SECOND, 1)

                    val nextUTCLastDate = lastDateCalendar.getTime()

                    latestNotificationSyncDate = DateUtility
                        .formatDatetimeForRESTURL(nextUTCLastDate)
                }

                // Also covers an empty formatted string by falling back to the epoch.
                if (latestNotificationSyncDate == null || latestNotificationSyncDate.isEmpty()) {
                    latestNotificationSyncDate = DateUtility.formatDatetimeForRESTURL(Date(0))
                }

                return latestNotificationSyncDate
            }

        // Number of notifications stored in the database
        private val eventMessagesCount: Long
        get() = SyncObject.getCount(Notification::class.java)


        // Latest event notification, sorted by `receivedAt`. Used to check for missing
        // push notifications.
        private val latestEventMessage: EventNotification?
        get() {
                // Ordering by received_at descending with a limit of "1" returns at most the
                // single newest message.
                val allEventMessages = SyncObject.findByCriteria(
                    true,
                    EventNotification::class.java,
                    null,
                    null,
                    "received_at DESC",
                    "1"
                )

                var latestEventMessage: EventNotification? = null
                // An empty result gives null, which the getter above turns into the epoch date.
                if (!allEventMessages.isEmpty()) {
                    latestEventMessage = allEventMessages.get(0)
                }

                return latestEventMessage
        }
    }
}
