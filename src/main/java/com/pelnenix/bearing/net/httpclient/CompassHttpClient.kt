package com.pelnenix.bearing.net.httpclient

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON requests to the server over [NetworkQueue]. Each call gives a [PendingHttpRequest]: nothing is
 * sent until it is waited on or its flow collected.
 */
class CompassHttpClient private constructor() {

    /** [body] is sent as the JSON body (not for GET); [headers] maps header names to values. */
    fun get(url: String, body: JSONObject?, headers: JSONObject?) = PendingHttpRequest(Request.Method.GET, url, body, headers)

    fun put(url: String, body: JSONObject?, headers: JSONObject?) = PendingHttpRequest(Request.Method.PUT, url, body, headers)

    fun post(url: String, body: JSONObject?, headers: JSONObject?) = PendingHttpRequest(Request.Method.POST, url, body, headers)

    companion object {
        // Created on first use; lazy is thread-safe by default.
        private val sharedInstance by lazy { CompassHttpClient() }

        @JvmStatic
        fun getInstance(): CompassHttpClient = sharedInstance
    }
}

class PendingHttpRequest internal constructor(
    private val method: Int,
    private val url: String,
    private val jsonBody: JSONObject?,
    private val jsonHeaders: JSONObject?,
) {
    /**
     * Sends the request and blocks until its result: [JsonHttpResult] for a 2xx reply, otherwise
     * [ErrorHttpResult]. Must not run on the main thread.
     */
    fun waitForResponse(): HttpResult {
        // The future is both listener and error listener: get returns the response or throws an
        // ExecutionException that wraps the error.
        val future = RequestFuture.newFuture<NetworkResponse>()
        NetworkQueue.getInstance().addToRequestQueue(JsonBodyRequest(method, url, jsonBody, jsonHeaders, future))
        return try {
            // Waits with no timeout of its own; the retry policy's 10 s timeout ends a silent
            // request with an error. An interrupt throws out of here, which runInterruptible turns
            // into cancellation.
            val response = future.get()
            val json = try {
                // An empty body or one that is not a JSON object gives null json, not an error.
                JSONObject(String(response.data, Charsets.UTF_8))
            } catch (e: JSONException) {
                null
            }
            JsonHttpResult(response.statusCode, json)
        } catch (e: ExecutionException) {
            val error = e.cause as? VolleyError
            // -1 when no reply arrived, e.g. on a timeout or with no connection, or when the cause
            // is not a VolleyError.
            ErrorHttpResult(error?.networkResponse?.statusCode ?: -1, error)
        }
    }
}

private class JsonBodyRequest(
    method: Int,
    url: String,
    private val jsonBody: JSONObject?,
    private val jsonHeaders: JSONObject?,
    private val future: RequestFuture<NetworkResponse>,
) : Request<NetworkResponse>(method, url, future) {

    init {
        // Replies are never served from or stored in a cache.
        setShouldCache(false)
        // One try only: a repeated PUT or POST would reach the server twice.
        setRetryPolicy(DefaultRetryPolicy(10_000, 0, 1f))
    }

    /**
     * A null body is sent as zero bytes.
     */
    override fun getBody(): ByteArray = (jsonBody?.toString() ?: "").toByteArray(Charsets.UTF_8)

    override fun getBodyContentType() = "application/json; charset=utf-8"

    override fun getHeaders(): Map<String, String> {
        val headers = jsonHeaders ?: return emptyMap()
        // Values are coerced to strings, e.g. 5 becomes "5".
        return headers.keys().asSequence().associateWith { headers.getString(it) }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, null)

    /**
     * Completes the future; this runs on NetworkQueue's delivery thread.
     */
    override fun deliverResponse(response: NetworkResponse) = future.onResponse(response)
}

/**
 * A cold flow of the reply's JSON: each collection sends the request again; it fails with an
 * IOException for an error result or a body that is not a JSON object.
 */
fun PendingHttpRequest.asFlow(): Flow<JSONObject> = flow {
    // The blocking wait runs on the IO dispatcher, not the collector's thread, and cancelling the
    // collector interrupts it.
    val result = runInterruptible(Dispatchers.IO) { waitForResponse() }
    // A 2xx reply whose body is not a JSON object fails as well.
    val json = (result as? JsonHttpResult)?.json ?: throw IOException("No JSON from server: $result")
    emit(json)
}
