package com.pelnenix.bearing.net.httpclient

import com.android.volley.ExecutorDelivery
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.Executors

/**
 * The app's one Volley queue, sending through [OkHttpStack]. Replies are delivered on a background
 * thread, not the main looper, so callers blocking on a future never wait on the main thread.
 */
class NetworkQueue private constructor() {

    /**
     * No cache and 4 network threads; started at once, so requests added later are processed.
     */
    private val requestQueue = RequestQueue(
        NoCache(),
        BasicNetwork(OkHttpStack()),
        4,
        ExecutorDelivery(Executors.newSingleThreadExecutor { Thread(it, "NetworkQueue-delivery").apply { isDaemon = true } }),
    ).apply { start() }

    fun <T> addToRequestQueue(request: Request<T>): Request<T> = requestQueue.add(request)

    /** A GET whose reply body is handed on as a string. */
    open class CCStringRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener?,
    ) : StringRequest(Request.Method.GET, url, listener, errorListener)

    companion object {
        private val sharedInstance by lazy { NetworkQueue() }

        @JvmStatic
        fun getInstance(): NetworkQueue = sharedInstance
    }
}
