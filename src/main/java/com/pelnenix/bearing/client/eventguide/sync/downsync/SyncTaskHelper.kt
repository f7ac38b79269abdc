package com.pelnenix.bearing.client.eventguide.sync.downsync

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.pelnenix.util.CCLogger

object SyncTaskHelper {
    private const val TAG = "SyncTaskHelper"

    /** [Message.what] of the done message. */
    const val MSG_SYNC_TASK_DONE = 1

    /** Key of the finished task's class name in the done message's data. */
    const val KEY_TASK_CLASS = "task_class"

    /** Tells [replyTo], if any, that [task] has finished; a failed send is logged. */
    @JvmStatic
    fun sendDoneMessage(task: ISyncTask, replyTo: Messenger?) {
        // The message has no target handler; the Messenger delivers it to its own.
        val message = Message.obtain(null, MSG_SYNC_TASK_DONE)
        // The full class name lets the receiver tell which task finished; the log uses the simple
        // name.
        message.data = Bundle().apply { putString(KEY_TASK_CLASS, task.javaClass.name) }
        try {
            // A null replyTo sends nothing and logs nothing.
            replyTo?.send(message)
        } catch (e: RemoteException) {
            CCLogger.error(TAG, "sendDoneMessage", "Could not send the done message of ${task.javaClass.simpleName}", e)
        }
    }
}
