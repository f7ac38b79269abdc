package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Messenger

/** A background sync; when it ends it sends SyncTaskHelper.sendDoneMessage to the given replyTo. */
interface ISyncTask {
    fun sync()

    /**
     * With a null replyTo, nothing is told when the sync ends.
     */
    fun sync(replyTo: Messenger?)

    fun interrupt()
}
