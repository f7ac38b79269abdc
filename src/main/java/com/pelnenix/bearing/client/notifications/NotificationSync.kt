package com.pelnenix.bearing.client.notifications

import com.android.volley.toolbox.RequestFuture
import com.pelnenix.bearing.net.httpclient.NetworkQueue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.TimeUnit

/**
 * Cold flow: nothing is queued until collection starts, and each collection sends a new request
 * and emits exactly one string.
 */
fun stringRequestAsFlow(url: String): Flow<String> = flow {
    val future = RequestFuture.newFuture<String>()
    val request = NetworkQueue.CCStringRequest(url, future, future)
    NetworkQueue.getInstance().addToRequestQueue(request)
    // Blocks for up to 8000 ms; a timeout or request error is thrown from the flow instead of
    // being emitted. runInterruptible lets coroutine cancellation interrupt the blocking get.
    val resultString: String = runInterruptible { future.get(8000, TimeUnit.MILLISECONDS) }
    emit(resultString)
}
